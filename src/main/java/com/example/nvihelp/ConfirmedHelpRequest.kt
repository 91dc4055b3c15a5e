/*
 * Records a confirmed help request, its JSON form and a freshness window.
 */
package com.example.nvihelp

import org.json.JSONObject

data class ConfirmedHelpRequest(
    val id: String,
    val reason: String,
    val confirmedMs: Long
) {
    /**
     * Confirmed at 1000: fresh through now 31000, stale at 31001.
     */
    fun fresh(nowMs: Long) = confirmedMs >= 0 && nowMs >= confirmedMs && nowMs - confirmedMs <= 30_000L

    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("reason", reason)
        .put("confirmed_ms", confirmedMs)
}
