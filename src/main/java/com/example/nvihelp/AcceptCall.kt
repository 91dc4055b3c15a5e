/*
 * Accepts call id through the API, then replaces state with a fresh heartbeat and processes it.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.acceptCall(category: String, id: String) {
    api.request("/v1/calls/$id/accept", body = JSONObject().apply {
        // Category is sent only when supportsMultiHelp(state) holds.
        if (supportsMultiHelp(state)) put("category", category)
    })
    state = heartbeat(); processState()
}
