package com.example.nvihelp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.SystemClock
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CareActivity : ComponentActivity() {
    private var location: Location? = null
    private var voice: FamilyVoiceConfirmation? = null
    private var confirmation: (() -> Unit)? = null

    private fun act(block: suspend () -> Unit) {
        // Drops taps while an action is running, so one action never overlaps another.
        if (busy) return
        busy = true
        actionError = ""
        lifecycleScope.launch {
            // The state is reloaded only after the action succeeds.
            runCatching { block() }
                .onSuccess { refresh() }
                .onFailure { actionError = it.message ?: "操作失败，请稍后重试" }
            // Cleared on success and on failure alike, so a failed action never locks the screen.
            busy = false
        }
    }

    private suspend fun refresh() {
        data = api.request("/v1/care/state", "GET")
        // The first relative is picked only when none is chosen yet, so a user's choice survives
        // reloads.
        if (relative.isBlank()) relative = data.optJSONArray("relatives")?.optJSONObject(0)?.optString("id").orEmpty()
        if (data.optJSONObject("user")?.optBoolean("requester") != true) {
            note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
            return
        }
        // Requesters also push the main app's favourite destinations.
        val snapshot = runCatching { mainSnapshot(this) }.getOrNull() ?: run {
            note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
            return
        }
        val items = snapshot.optJSONArray("favorites") ?: JSONArray()
        api.request("/v1/care/favorites", "PUT", JSONObject().put("items", items))
        note = "已连接 · 本轮使用电脑临时后端，请保持电脑在线"
    }

    private fun ask(text: String, action: () -> Unit) {
        confirmText = text
        // Only stores the action; it runs after the user confirms.
        confirmation = action
    }

    private fun startTrip() = ensurePermissions { act {
        val coordinate = here() ?: error("请先获取新鲜定位，再开始同行")
        val result = api.request("/v1/care/trips", body = JSONObject()
            .put("relativeId", relative.ifBlank { data.optJSONObject("user")?.optJSONArray("relatives")?.optJSONObject(0)?.optString("id").orEmpty() })
            .put("customDestination", JSONObject().put("name", "当前目的地").put("lat", coordinate.first).put("lon", coordinate.second)))
        val qr = result.optJSONObject("qr") ?: error("服务器未返回二维码")
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
            ClipData.newPlainText("NVI Help 出行二维码", "QR:" + qr.optString("payload")))
        Toast.makeText(this, "二维码已复制，也可在出行卡继续显示", Toast.LENGTH_LONG).show()
    } }

    private fun endTrip(t: JSONObject, state: String) = act {
        // A trip tracked on this device is ended through the service's queue.
        if (prefs.getString("trip", "") == t.getString("id")) {
            // Queued before flushing, so the end request is still held if the flush fails.
            CareService.queueEnd(this, state)
            CareService.flushEnds(this, api)
        } else api.request("/v1/care/trips/${t.getString("id")}/end", body = JSONObject().put("state", state))
    }

    private fun bookingAction(b: JSONObject, action: String) = act {
        api.request("/v1/care/reservations/${b.getString("id")}/$action", body = JSONObject().put("revision", b.getInt("revision")))
    }

    private fun navigate(lat: Double, lon: Double) {
        val origin = here()
        if (origin == null) {
            note = "请先获取新鲜定位，再打开步行地图"
            ensurePermissions {}
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Falls back to 10 m when no Location object is held; the destination is given a fixed 1 m
        // accuracy.
        val from = NearbyFix(origin.first, origin.second, (location?.accuracy ?: 10f).toDouble(), now)
        val to = NearbyFix(lat, lon, 1.0, now)
        // Uses the first installed map, in enum order.
        val map = WalkingMap.entries.firstOrNull { runCatching { packageManager.getPackageInfo(it.packageName, 0) }.isSuccess }
        if (map == null) {
            note = "请安装高德或百度地图后再试"
            return
        }
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(map.route(from, to, now))).setPackage(map.packageName))
        }.onFailure { note = "无法打开地图，请检查地图 App" }
    }

    private fun proposalDecision(p: JSONObject, accept: Boolean) {
        voice?.close()
        voice = null
        review = null
        act {
            val result = api.request("/v1/care/proposals/${p.getString("id")}", body = JSONObject().put("action", if (accept) "approve" else "reject"))
            if (accept && result.optString("state") == "approved") {
                // The "applied" report goes out only after the setting is applied locally; if
                // applying throws, the error is shown and the proposal stays approved but not
                // applied.
                applyFamilySetting(this, result)
                api.request("/v1/care/proposals/${p.getString("id")}", body = JSONObject().put("action", "applied"))
            }
        }
    }

    private fun proposalSummary(p: JSONObject): String {
        val payload = p.getJSONObject("payload")
        return when (p.getString("kind")) {
            "reservation" -> "预约草稿：${bookingText(payload)}"
            "favorite" -> "常用目的地：${payload.optString("name")}，${payload.optString("system")}，${payload.optDouble("lat")}，${payload.optDouble("lon")}"
            else -> "下一次目的地：${payload.optString("name")}，确认后仍需在主 App 点击应用；当前导航保持不变"
        }
    }

}
