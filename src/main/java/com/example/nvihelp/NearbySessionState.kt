/*
 * Immutable snapshot of one nearby help session, which the service replaces whole through copy.
 */
package com.example.nvihelp

import org.json.JSONObject

data class NearbySessionState(
    val callId: String? = null,
    val running: Boolean = false,
    val ready: Boolean = false,
    val snapshot: JSONObject? = null,
    val responseStartedAt: Long = 0,
    val ownFix: NearbyFix? = null,
    val status: String = ""
)
