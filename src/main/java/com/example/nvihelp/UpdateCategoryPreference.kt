/*
 * PUTs the chosen category preference with the current radius, then refreshes state from
 * heartbeat.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.updateCategoryPreference(category: String, preferences: JSONObject?) {
    // Radius falls back to 100 when preferences is null or has no radius.
    val body = JSONObject().put("category", category)
        .put("radius", preferences?.optInt("radius", 100) ?: 100)
    api.request("/v1/preferences", "PUT", body)
    state = heartbeat()
}
