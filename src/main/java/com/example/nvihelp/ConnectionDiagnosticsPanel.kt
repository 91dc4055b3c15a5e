/*
 * Shows a collapsible connection-diagnostics panel that runs a probe against `endpoint` in one of
 * four `HelpProbeMode`s and displays a copyable text report. All state is remembered Compose state
 * that lives as long as this composition. `startProbe` launches a coroutine in the composition
 * scope and stores the probe's text in `probeResult`. When the probe ends, it clears `isProbing`
 * and rebuilds the report. The report is rebuilt only on expand, refresh, copy or probe
 * completion, and turning `enabled` off cancels any running probe.
 */
package com.example.nvihelp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun ConnectionDiagnosticsPanel(
    endpoint: String,
    enabled: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isExpanded by remember { mutableStateOf(false) }
    var probeJob by remember { mutableStateOf<Job?>(null) }
    var isProbing by remember { mutableStateOf(false) }
    var probeResult by remember { mutableStateOf("") }
    var report by remember { mutableStateOf("") }

    // Builds a snapshot string, so later changes in network state or diagnostics appear only after
    // another call. Before the first probe, `probeResult` is empty and adds a blank line.
    fun refreshReport() {
        report = listOf(
            "NVIHelp 地址路径诊断 20261102",
            "设备 ${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}",
            "手机联网状态 ${HelpNetwork.state()}",
            probeResult,
            HelpNetworkDiagnostics.report()
        ).joinToString("\n")
    }

    fun startProbe(mode: HelpProbeMode) {
        // Allows one probe at a time and none while disabled, even if a click arrives before the
        // buttons recompose as disabled.
        if (isProbing || !enabled) return
        isProbing = true
        // The report is not rebuilt here, so this in-progress text is visible only if refresh or
        // copy runs during the probe.
        probeResult = "正在检测连接…"
        probeJob = scope.launch {
            try {
                probeResult = runConnectionProbe(endpoint, mode)
            } finally {
                isProbing = false
                refreshReport()
            }
        }
    }

    // Re-runs each time `enabled` changes. Cancelling the job drives `startProbe`'s finally block,
    // which resets `isProbing`.
    LaunchedEffect(enabled) {
        if (!enabled) probeJob?.cancel()
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Expanding rebuilds the report so it is current when shown; collapsing changes nothing
        // else.
        TextButton(
            onClick = {
                isExpanded = !isExpanded
                if (isExpanded) refreshReport()
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(if (isExpanded) "连接诊断 ▴" else "连接诊断 ▾")
        }

        if (isExpanded) {
            Text(
                "保留最近的连接阶段和请求编号，不含账号、密码、位置或通话内容。检测不会修改网络设置。",
                style = MaterialTheme.typography.bodySmall
            )
            // Each button starts the same probe with a different mode and is disabled while any
            // probe runs.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { startProbe(HelpProbeMode.STANDARD) },
                    enabled = enabled && !isProbing
                ) {
                    Text("检测当前设置")
                }
                OutlinedButton(
                    onClick = { startProbe(HelpProbeMode.HTTP1) },
                    enabled = enabled && !isProbing
                ) {
                    Text("强制 HTTP/1.1")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { startProbe(HelpProbeMode.IPV4_ONLY) },
                    enabled = enabled && !isProbing
                ) {
                    Text("只测 IPv4")
                }
                OutlinedButton(
                    onClick = { startProbe(HelpProbeMode.IPV6_ONLY) },
                    enabled = enabled && !isProbing
                ) {
                    Text("只测 IPv6")
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { refreshReport() }) {
                    Text("刷新记录")
                }
                // Reading `report` right after `refreshReport()` assigns it returns the new
                // string, so the copied text is current.
                TextButton(
                    onClick = {
                        refreshReport()
                        val clipboard =
                            context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        clipboard.setPrimaryClip(
                            ClipData.newPlainText("NVIHelp 连接诊断", report)
                        )
                    }
                ) {
                    Text("复制")
                }
                if (isProbing) {
                    // Only offered while probing; cancelling ends in `startProbe`'s finally block.
                    TextButton(onClick = { probeJob?.cancel() }) {
                        Text("取消检测")
                    }
                }
            }
            if (isProbing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            SelectionContainer {
                Text(
                    report.ifBlank { "暂无连接记录" },
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
