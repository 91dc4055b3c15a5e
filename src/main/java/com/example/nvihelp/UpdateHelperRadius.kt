/*
 * Saves the helper radius in metres together with the user's remote and nearby flags, then
 * refreshes state from heartbeat().
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.updateHelperRadius(value: String, user: JSONObject?) {
    // Non-numeric text or a value outside 50..5000 throws before anything is sent.
    val radius = value.toIntOrNull()?.takeIf { it in 50..5000 } ?: error("50–5000 米")
    api.request(
        "/v1/capabilities",
        "PUT",
        JSONObject()
            .put("helper_radius", radius)
            .put("remote", user?.optBoolean("remote") == true)
            .put("nearby", user?.optBoolean("nearby") == true)
    )
    state = heartbeat()
}
