/*
 * Connects the help app to its backend and to navigationBridge: builds an Api client from saved
 * settings, reads and applies state via ContentResolver.call, and maps ApiException codes to user
 * messages.
 */
package com.example.nvihelp

import android.content.Context
import android.os.Bundle

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each call builds a new client, reading base and token afresh.
 */
fun careApi(context: Context): Api = Api().also {
    HelpNetwork.initialize(context)
    val prefs = context.getSharedPreferences("help_settings", Context.MODE_PRIVATE)
    it.base = HelpEndpointSettings.read(prefs); it.token = TokenVault(context).load()
}

/**
 * A null reply yields {}, but malformed json still throws.
 */
fun mainSnapshot(context: Context): JSONObject = JSONObject(
    context.contentResolver.call(
        navigationBridge, "snapshot", null, null
    )?.getString("json") ?: "{}"
)

fun applyFamilySetting(context: Context, proposal: JSONObject) {
    val result = context.contentResolver.call(
        navigationBridge, "apply_confirmed_proposal",
        proposal.getString("id"), Bundle().apply {
            putString("kind", proposal.getString("kind"))
            putString("payload", proposal.getJSONObject("payload").toString())
        }
    )?.getString("json") ?: "{}"
    // A null reply becomes {}, so a missing ok throws IllegalArgumentException.
    require(JSONObject(result).optBoolean("ok")) { "主 App 未确认应用，请安装新版 NVImain" }
}

/**
 * Non-ApiException errors and unknown codes fall to errorText.
 */
fun careError(error: Exception): String = when ((error as? ApiException)?.code) {
    "login_required", "login_expired" -> "请返回 Help 主页重新登录"
    "not_a_family_contact" -> "家属绑定已解除，请刷新联系人"
    "nearby_helper_required" -> "请先在求助主页开启提供现场帮助"
    "reservation_time_invalid" -> "请选择 1 分钟之后、90 天以内的预约时间"
    "reservation_overlap" -> "该时段已有预约（含待确认变更），请选择其他时间"
    "outside_service_area" -> "此预约超出当前服务区域"
    "trip_already_active" -> "已有进行中的分享，请先结束原分享"
    "reservation_unavailable" -> "预约已被接受、取消或已过开始时间"
    "revision_changed" -> "预约已被另一方更新，请刷新后重试"
    "invalid_transition" -> "当前状态不能执行此操作，请刷新"
    else -> errorText(error)
}

/**
 * Throws if any element is not an object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
