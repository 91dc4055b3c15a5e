/*
 * Holds the navigation context exchanged with the dashboard in one fixed JSON schema. `parse`
 * validates strictly and returns null on any violation. `json` writes the same constant fields
 * that `parse` checks. Both pass the reason through `safeHelpReason`.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONObject

internal data class HelpNavigationContext(
    val destination: HelpRouteDestination?, val route: List<HelpMapPoint>,
    val paused: Boolean, val reason: String,
) {
    /**
     * `reasonOverride` replaces the reason for one output without copying the object. It is still
     * passed through `safeHelpReason`.
     */
    fun json(reasonOverride: String = reason): JSONObject = JSONObject()
        .put("schema_version", 1).put("source", "cloud_plan")
        .put("route_coordinate_system", "gcj02").put("navigation_paused", paused)
        .put("reason", safeHelpReason(reasonOverride))
        .put("destination", destination?.let {
            it.point.json().put("name", it.name).put("coordinate_system", "gcj02")
        } ?: JSONObject.NULL)
        .put("route", JSONArray().apply { route.forEach { put(it.json()) } })

    companion object {
        fun parse(value: JSONObject?): HelpNavigationContext? = runCatching {
            // `schema_version` must compare equal to the integer 1, so a string such as "1" is
            // rejected.
            require(value != null && value.opt("schema_version") == 1 &&
                value.optString("source") == "cloud_plan" &&
                value.optString("route_coordinate_system") == "gcj02")
            // The strict type check stops `optBoolean` from coercing a string such as "true". Once
            // it passes, `optBoolean` reads the real value.
            require(value.opt("navigation_paused") is Boolean)
            require(value.isNull("destination") || value.opt("destination") is JSONObject)
            val points = value.getJSONArray("route").let { array ->
                require(array.length() <= 2_000)
                List(array.length()) { index -> readPoint(array.getJSONObject(index)) }
            }
            val destination = value.optJSONObject("destination")?.let { item ->
                require(item.optString("coordinate_system") == "gcj02")
                // Trimming comes before the length check, so a whitespace-only name fails.
                val name = item.getString("name").trim()
                require(name.length in 1..160)
                HelpRouteDestination(name, readPoint(item))
            }
            HelpNavigationContext(
                destination, points, value.optBoolean("navigation_paused"),
                safeHelpReason(value.optString("reason")),
            )
        }.getOrNull()

        private fun readPoint(value: JSONObject): HelpMapPoint {
            // Requiring `Number` rejects numeric strings that `getDouble` would otherwise accept.
            require(value.opt("lat") is Number && value.opt("lon") is Number)
            return HelpMapPoint(value.getDouble("lat"), value.getDouble("lon")).also {
                require(it.valid())
            }
        }
    }
}
