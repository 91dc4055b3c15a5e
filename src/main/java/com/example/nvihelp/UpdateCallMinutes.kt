/*
 * Saves the call duration, sent as seconds, then refreshes state from heartbeat().
 */
package com.example.nvihelp

internal suspend fun MainActivity.updateCallMinutes(value: String) {
    // Non-numeric text or a value outside 1..60 throws before any request; "5" sends 300.
    val minutes = value.toIntOrNull()?.takeIf { it in 1..60 } ?: error("1–60 分钟")
    api.request("/v1/preferences", "PUT", helpPreferencesBody(state, callSeconds = minutes * 60))
    state = heartbeat()
}
