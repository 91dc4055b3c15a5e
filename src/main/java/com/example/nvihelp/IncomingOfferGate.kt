package com.example.nvihelp

import org.json.JSONObject

object IncomingOfferGate {
    // Returns the id of a ringing offer only when the switch is on, the user is
    // not the requester and no call is connected; a hinted id narrows the match.
    fun pendingId(
        state: JSONObject,
        enabled: Boolean,
        hintedId: String? = null,
    ): String? {
        if (!enabled) return null
        // optBoolean defaults to true, so a missing user or a missing requester flag is treated as
        // the requester and yields no id.
        if (state.optJSONObject("user")?.optBoolean("requester", true) != false) return null
        if (state.optJSONObject("call")?.optString("state") == "connected") return null
        val offers = state.optJSONArray("offers") ?: return null
        for (index in 0 until offers.length()) {
            val offer = offers.optJSONObject(index) ?: continue
            // A missing id reads as an empty string, which fails the 32-hex pattern, so that offer
            // is skipped.
            val id = offer.optString("id")
            if (
                offer.optString("state") == "ringing" &&
                id.matches(Regex("[a-f0-9]{32}")) &&
                (hintedId == null || id == hintedId)
            ) return id
        }
        return null
    }

    // Accepts exactly the offer kind, a call id in the accepted token shape, and
    // an expiration between 1 ms and 30 s ahead; a malformed payload fails closed.
    fun pushHint(payload: String, nowEpochMs: Long): String? = runCatching {
        // Oversized payloads are dropped before parsing.
        if (payload.length > 2048) return@runCatching null
        val json = JSONObject(payload)
        if (json.optString("kind") != "nvi_help_offer") return@runCatching null
        val callId = json.getString("call_id")
        val remainingMs = json.getLong("expires_epoch_ms") - nowEpochMs
        // With now at 1_000, an expiry of 31_000 passes, while 31_001 or 1_000 fails.
        if (!callId.matches(Regex("[a-f0-9]{32}")) || remainingMs !in 1..30_000) return@runCatching null
        callId
    }.getOrNull()
}
