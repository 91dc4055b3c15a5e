package com.example.nvihelp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CareActivity : ComponentActivity() {

    @Composable
    private fun Reminders() {
        // The switch starts from the saved "notifications" flag and is off when that flag is
        // absent.
        var on by remember { mutableStateOf(prefs.getBoolean("notifications", false)) }
        val status by CareService.status.collectAsState()
        CareCard("后台行程与预约提醒") {
            Row(verticalAlignment = Alignment.Top) {
                Switch(on, {
                    ensurePermissions(false) {
                        act {
                            val ok = if (it) AlertHelper.authorize() else true
                            // Turning on takes effect only if authorization succeeds, while
                            // turning off always clears the switch.
                            on = if (it) ok else false
                            if (it && !ok) toast("通知权限未开启")
                            CareService.start(this@CareActivity, ok)
                        }
                    }
                })
                Text("保持后台提醒服务", Modifier.padding(12.dp))
            }
            // A blank status falls back to the running flag, so this line is never empty.
            Text(status.ifBlank { if (CareService.running) "服务运行中" else "服务未启动" })
            Text("预约前 30 分钟、10 分钟提醒；位置 120 秒未更新及恢复时提醒。通知为静默提醒。系统清理后的厂商推送仍待配置、验证。")
            Text("服务必须由您在前台开启。电脑关机、休眠或网络断开会影响更新和提醒。")
        }
        // If there is no "events" array, no reminder cards are shown.
        data.optJSONArray("events")?.objects()?.forEach { item -> CareCard("提醒") { ReminderEntry(item, this@CareActivity) } }
    }
}
