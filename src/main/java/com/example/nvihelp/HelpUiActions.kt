/*
 * Bundles the screen's event handlers into one value, so UI code reports entered text, toggled
 * flags and button presses by calling plain function fields without knowing who handles them.
 */
package com.example.nvihelp

import com.tencent.rtmp.ui.TXCloudVideoView

/**
 * As a data class it compares lambdas by reference, so two instances built from fresh lambdas are
 * never equal; the last five handlers default to no-ops and may be omitted.
 */
data class HelpUiActions(
    val endpoint: (String) -> Unit,
    val username: (String) -> Unit,
    val password: (String) -> Unit,
    val login: () -> Unit,
    val logout: () -> Unit,
    val startHelp: () -> Unit,
    val endCall: () -> Unit,
    val resume: () -> Unit,
    val availability: (Boolean) -> Unit,
    val ringtone: (Boolean) -> Unit,
    val remote: (Boolean) -> Unit,
    val nearby: (Boolean) -> Unit,
    val category: (String) -> Unit,
    val contact: (String) -> Unit,
    val addContact: (String, () -> Unit) -> Unit,
    val radius: (String) -> Unit,
    val accept: (String, String) -> Unit,
    val reject: (String) -> Unit,
    val video: (TXCloudVideoView) -> Unit,
    val navigate: () -> Unit,
    val background: (Boolean) -> Unit,
    val helperRadius: (String) -> Unit,
    val callMinutes: (String) -> Unit,
    val removeContact: (String) -> Unit,
    val arrived: () -> Unit,
    val complete: () -> Unit,
    val care: () -> Unit = {},
    val retryVideo: () -> Unit = {},
    val requestLocation: () -> Unit = {},
    val rememberPassword: (Boolean) -> Unit = {},
    val categories: (Set<String>) -> Unit = {},
)
