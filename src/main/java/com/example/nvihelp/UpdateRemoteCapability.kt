/*
 * Sets the remote capability while resending nearby from user, false when user is null or lacks
 * it, then refreshes state.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.updateRemoteCapability(checked: Boolean, user: JSONObject?) {
    api.request("/v1/capabilities", "PUT", JSONObject()
        .put("remote", checked)
        .put("nearby", user?.optBoolean("nearby") == true))
    state = heartbeat()
}
