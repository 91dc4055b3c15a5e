/*
 * Validates radius text, PUTs it with the other help preferences, then refreshes state.
 */
package com.example.nvihelp

internal suspend fun MainActivity.updateRadius(radius: String) {
    // Non-numeric text or a value outside 50–5000 (e.g. "20") throws IllegalStateException before
    // any request.
    val value = radius.toIntOrNull()?.takeIf { it in 50..5000 } ?: error("50\u20135000 \u7c73")
    api.request("/v1/preferences", "PUT", helpPreferencesBody(state, radius = value))
    state = heartbeat()
}
