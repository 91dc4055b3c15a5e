/*
 * Builds navigation data from a call JSON object, but only while its state is ringing or
 * connected. The top-level object and its navigation_position child are each read as a location
 * fix. A fix that fails any check becomes null, and the rest of the result is still built.
 */
package com.example.nvihelp

import org.json.JSONObject

internal data class HelpCallNavigation(
    val context: HelpNavigationContext?,
    val mapFix: HelpMapFix?,
    val gpsFix: NearbyFix?,
) {
    companion object {
        fun fromCall(call: JSONObject?, requestStartedAt: Long): HelpCallNavigation? {
            if (call == null || call.optString("state") !in setOf("ringing", "connected")) return null
            val androidFix = readFix(requestStartedAt, call, "")
            return HelpCallNavigation(
                context = HelpNavigationContext.parse(call.optJSONObject("navigation")),
                mapFix = readFix(requestStartedAt, call.optJSONObject("navigation_position"), ""),
                gpsFix = androidFix?.let { NearbyFix(it.point.lat, it.point.lon, it.accuracy, it.measuredAt) },
            )
        }

        private fun readFix(
            requestStartedAt: Long,
            value: JSONObject?,
            coordinateSystem: String,
        ): HelpMapFix? = try {
            // Any failed require or JSON getter throws and is caught below, so the fix becomes
            // null.
            require(value != null && value.optString("coordinate_system") == coordinateSystem && requestStartedAt >= 0)
            require(listOf("lat", "lon", "accuracy", "location_age_ms").all { value.opt(it) is Number })
            val ageMs = value.getLong("location_age_ms")
            require(ageMs in 0..30_000)
            // The measured time is back-dated by the age: a requestStartedAt of 100000 with an age
            // of 2500 gives 97500.
            HelpMapFix(
                HelpMapPoint(value.getDouble("lat"), value.getDouble("lon")),
                value.getDouble("accuracy"),
                requestStartedAt - ageMs,
            ).also { require(it.fresh(requestStartedAt)) }
        } catch (_: Throwable) {
            null
        }
    }
}
