/*
 * PUTs the family category with a contact and the current radius, then refreshes state.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.updateFamilyContactPreference(contact: String, preferences: JSONObject?) {
    // Radius falls back to 100 when preferences is null or has no radius.
    val body = JSONObject().put("category", "family").put("contact", contact)
        .put("radius", preferences?.optInt("radius", 100) ?: 100)
    api.request("/v1/preferences", "PUT", body)
    state = heartbeat()
}
