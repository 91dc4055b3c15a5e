package com.example.nvihelp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Primary is green because CallNavigationPanel draws the route in it and tells the user so.
private val helpColors = lightColorScheme(primary = Color(0xFF2E7D32L))

@Composable
fun HelpTheme(content: @Composable () -> Unit) = MaterialTheme(colorScheme = helpColors, content = content)
