package com.example.nvi.voice

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 应用内语音助手卡片：提供明确的开启、关闭与权限入口。
 */
@Composable
fun VoiceShortcutCard(
    phrase: String,
    enabled: Boolean,
    permissionGranted: Boolean,
    failed: Boolean,
    listening: Boolean,
    status: String,
    modifier: Modifier = Modifier,
    onEnabledChange: (Boolean) -> Unit,
    onPermission: () -> Unit,
    onRetry: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    // Paused is detected only from the status wording, so rewording a paused status without the
    // character "暂停" turns this state off.
    val paused = status.contains("暂停")
    // Branch order sets the priority. Disabled beats missing permission, which beats paused, which
    // beats failed. A status that is both paused and failed reads as paused.
    val (stateText, stateGuide) = when {
        !enabled -> "已关闭" to "开启后，在前台直接说出这句话"
        !permissionGranted -> "待授权" to "允许麦克风权限后，即可使用语音操作"
        paused -> "已暂停" to "当前语音操作或通话结束后继续聆听"
        failed -> "自动重连中" to "系统识别暂未就绪，将自动恢复；也可使用页面按钮"
        // Only the exact phrase "返回导航" gets the resume-navigation guide. Every other phrase falls
        // through to the contact-helper guide.
        phrase == "返回导航" -> (if (listening) "聆听中" else "准备中") to "结束求助后，自动恢复导航"
        else -> (if (listening) "聆听中" else "准备中") to "按上次选择，直接联系帮助者"
    }
    // A paused assistant keeps the primary accent. Only disabled, unauthorized or failed states
    // grey out the label and icon.
    val accent = if (enabled && permissionGranted && !failed) {
        colorScheme.primary
    } else {
        colorScheme.onSurfaceVariant
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = colorScheme.surface,
        border = BorderStroke(1.dp, colorScheme.outlineVariant.copy(alpha = 0.7f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .background(
                            colorScheme.primaryContainer.copy(alpha = 0.6f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // 麦克风图标：话筒、支架弧线、立杆与底座
                    Canvas(modifier = Modifier.size(23.dp)) {
                        // The stroke scales with the canvas. At 23dp it is about 1.7dp.
                        val strokeWidth = size.width * 0.075f
                        drawRoundRect(
                            color = accent,
                            topLeft = Offset(size.width * 0.36f, size.height * 0.08f),
                            size = Size(size.width * 0.28f, size.height * 0.5f),
                            cornerRadius = CornerRadius(size.width * 0.14f),
                            style = Stroke(strokeWidth),
                        )
                        // Starting at 0° and sweeping 180° draws the lower half-ellipse, because
                        // angles run clockwise from the right-hand side. That forms the cradle
                        // under the capsule.
                        drawArc(
                            color = accent,
                            startAngle = 0f,
                            sweepAngle = 180f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.19f, size.height * 0.31f),
                            size = Size(size.width * 0.62f, size.height * 0.42f),
                            style = Stroke(strokeWidth, cap = StrokeCap.Round),
                        )
                        // The stand starts at 0.73 of the height, which is the arc's bottom (0.31
                        // + 0.42), so the two strokes meet.
                        drawLine(
                            color = accent,
                            start = Offset(size.width * 0.5f, size.height * 0.73f),
                            end = Offset(size.width * 0.5f, size.height * 0.9f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round,
                        )
                        // The base sits at 0.9 of the height, level with the stand's lower end.
                        drawLine(
                            color = accent,
                            start = Offset(size.width * 0.34f, size.height * 0.9f),
                            end = Offset(size.width * 0.66f, size.height * 0.9f),
                            strokeWidth = strokeWidth,
                            cap = StrokeCap.Round,
                        )
                    }
                }
                // Weight 1 takes the leftover width, which keeps the switch or button pinned to
                // the end of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "语音助手 · $stateText",
                        color = accent,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Text(
                        text = "“$phrase”",
                        color = colorScheme.onSurface,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 30.sp,
                    )
                }
                // The toggle only appears once permission is granted. Before that, the only action
                // offered is the permission request.
                if (permissionGranted) {
                    Switch(
                        checked = enabled,
                        onCheckedChange = onEnabledChange,
                        modifier = Modifier.semantics { contentDescription = "语音助手开关" },
                    )
                } else {
                    // The minimum height of 48dp keeps the touch target at the accessible size.
                    FilledTonalButton(
                        onClick = onPermission,
                        modifier = Modifier.heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 16.dp),
                    ) {
                        Text("授权", style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            Text(
                text = stateGuide,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The raw status line shows only while the assistant is both on and authorized.
            if (enabled && permissionGranted) {
                Text(
                    text = status,
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // Retry needs the same two conditions plus a failure, so it can appear while the label
            // still says paused.
            if (enabled && permissionGranted && failed) {
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Text("重试")
                }
            }
        }
    }
}
