/*
 * Coordinate pair that checks finite, in-range values and serializes as lat/lon JSON.
 */
package com.example.nvihelp

import org.json.JSONObject

internal data class HelpMapPoint(val lat: Double, val lon: Double) {
    fun valid() = lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0
    fun json() = JSONObject().put("lat", lat).put("lon", lon)
}
