package com.example.nvihelp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CareActivity : ComponentActivity() {

    // Form for the fixed service area; field states reset whenever the stored area changes.
    @Composable
    private fun AreaForm() {
        val area = data.optJSONObject("area")
        // Until Save is pressed, edits stay in these local states. The switch starts off when no
        // area is stored.
        var enabled by remember(area?.toString()) { mutableStateOf(area?.optBoolean("enabled") ?: false) }
        var lat by remember(area?.toString()) { mutableStateOf(area?.let { "${it.optDouble("lat")}" } ?: "") }
        var lon by remember(area?.toString()) { mutableStateOf(area?.let { "${it.optDouble("lon")}" } ?: "") }
        // A stored area shows its saved radius; without one, the field starts at 1000 metres.
        var radius by remember(area?.toString()) { mutableStateOf(area?.optInt("radius")?.toString() ?: "1000") }
        CareCard("预约服务区域") {
            Row(verticalAlignment = Alignment.Top) {
                Switch(enabled, { enabled = it })
                Text("接收区域内的未来预约", Modifier.padding(12.dp))
            }
            Text("按此固定区域匹配预约，不依赖你现在是否在附近。")
            OutlinedButton(
                {
                    // Location is read only after the permission request succeeds.
                    ensurePermissions {
                        val p = here()
                        // No fix yet leaves both fields unchanged and shows a retry note instead.
                        if (p != null) {
                            lat = "${p.first}"
                            lon = "${p.second}"
                        } else {
                            setNote("等待 GPS 定位，请稍后重试")
                        }
                    }
                }
            ) { Text("使用当前位置") }
            CareField("中心 GPS 纬度 WGS84", lat) { lat = it }
            CareField("中心 GPS 经度 WGS84", lon) { lon = it }
            CareField("服务半径（米，50–50000）", radius) { radius = it }
            // The fields go to saveArea as raw text. Saving is disabled while busy, which blocks
            // double submits.
            Button({ act { saveArea(enabled, lat, lon, radius) } }, enabled = !busy) {
                Text("保存区域")
            }
        }
    }
}
