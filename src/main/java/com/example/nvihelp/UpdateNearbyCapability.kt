/*
 * Sets the nearby capability, resending remote from user (false if user is null), refreshes state,
 * stops IncomingHelpService, then calls updateReceiving.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.updateNearbyCapability(checked: Boolean, user: JSONObject?) {
    api.request("/v1/capabilities", "PUT", JSONObject()
        .put("nearby", checked)
        .put("remote", user?.optBoolean("remote") == true))
    state = heartbeat()
    IncomingHelpService.stop(this)
    updateReceiving()
}
