/*
 * Stores one pending confirmed help request and a bounded list of seen ids as JSON, through
 * injected read and write functions. offer stores a fresh, unseen request, and take hands it out
 * once. Stored text that fails to parse is treated as an empty state.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONObject

class VoiceHelpRequestInbox(
    private val read: () -> String,
    private val write: (String) -> Unit
) {
    private fun state() = runCatching { JSONObject(read()) }.getOrDefault(JSONObject())

    private fun decodeRequest(value: JSONObject?) = value?.runCatching {
        ConfirmedHelpRequest(getString("id"), getString("reason"), getLong("confirmed_ms"))
    }?.getOrNull()

    @Synchronized
    fun offer(request: ConfirmedHelpRequest, nowMs: Long): Boolean {
        if (!request.fresh(nowMs)) return false
        val state = state()
        val seen = state.optJSONArray("seen") ?: JSONArray()
        // An id stays in seen after it is taken, so the same request cannot be offered twice.
        if ((0 until seen.length()).any { seen.optString(it) == request.id }) return false
        val pending = decodeRequest(state.optJSONObject("pending"))
        // Only a fresh pending request blocks the new one; a stale one is overwritten.
        if (pending?.fresh(nowMs) == true) return false
        // Keep only the most recent seen ids, plus the new one.
        val bounded = JSONArray()
        // Keeps the last 63 ids, so the list never exceeds 64; with 70 seen, indices 7 to 69
        // survive.
        for (index in maxOf(0, seen.length() - 63) until seen.length()) bounded.put(seen.getString(index))
        bounded.put(request.id)
        write(JSONObject().put("seen", bounded).put("pending", request.json()).toString())
        return true
    }

    @Synchronized
    fun take(id: String, nowMs: Long): ConfirmedHelpRequest? {
        val state = state()
        val pending = decodeRequest(state.optJSONObject("pending")) ?: return null
        if (pending.id != id) return null
        // The matching entry is removed even when stale, and a stale entry then yields null.
        state.remove("pending")
        write(state.toString())
        return pending.takeIf { it.fresh(nowMs) }
    }
}
