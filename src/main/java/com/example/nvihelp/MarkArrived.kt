/*
 * Reports arrival for the given call; a null call sends no request.
 */
package com.example.nvihelp

import org.json.JSONObject

internal suspend fun MainActivity.markArrived(call: JSONObject?) {
    call ?: return
    api.request("/v1/calls/${call.getString("id")}/arrived")
}
