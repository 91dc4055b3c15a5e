/*
 * Builds a position from a server call object and decides whether a position can still be used.
 * fromCall accepts only a connected nearby call in wgs84 with every field present, and fresh
 * checks the ranges and the age.
 */
package com.example.nvihelp

import org.json.JSONObject

data class NearbyFix(
    val lat: Double,
    val lon: Double,
    val accuracy: Double,
    val measuredAt: Long
) {
    companion object {
        fun fromCall(call: JSONObject?, responseStartedAt: Long): NearbyFix? {
            if (call == null || call.optString("category") != "nearby" ||
                call.optString("state") != "connected" ||
                call.optString("coordinate_system") != "wgs84" ||
                call.isNull("lat") || call.isNull("lon") ||
                call.isNull("accuracy") || call.isNull("location_age_ms")) return null
            val age = call.optLong("location_age_ms", -1)
            if (age !in 0..30_000) return null
            // The measured time is the request start minus the reported age; for example, a start
            // of 10_000 and an age of 2_000 give 8_000.
            return NearbyFix(
                call.optDouble("lat"),
                call.optDouble("lon"),
                call.optDouble("accuracy"),
                responseStartedAt - age
            )
        }
    }

    fun fresh(now: Long): Boolean = lat.isFinite() && lon.isFinite() &&
        lat in -90.0..90.0 && lon in -180.0..180.0 &&
        accuracy.isFinite() && accuracy > 0 &&
        now - measuredAt in 0..30_000
}
