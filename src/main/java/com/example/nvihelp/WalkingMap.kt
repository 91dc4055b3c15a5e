/*
 * Builds a deep-link URI for a walking route from the origin fix to the destination fix in one of
 * two map apps. packageName identifies the app that should handle the link.
 */
package com.example.nvihelp

import java.net.URLEncoder

enum class WalkingMap(val label: String, val packageName: String) {
    AMAP("高德地图", "com.autonavi.minimap"),
    BAIDU("百度地图", "com.baidu.BaiduMap");

    fun route(origin: NearbyFix, destination: NearbyFix, now: Long): String {
        // Throws IllegalArgumentException unless both fixes are fresh at now.
        require(origin.fresh(now) && destination.fresh(now)) { "fresh_location_required" }
        val parameters = when (this) {
            // linkedMapOf keeps insertion order, so the query parameters appear as listed.
            AMAP -> linkedMapOf(
                "sourceApplication" to "NVI Help",
                "slat" to origin.lat.toString(),
                "slon" to origin.lon.toString(),
                "dlat" to destination.lat.toString(),
                "dlon" to destination.lon.toString(),
                "dname" to "求助者位置",
                "dev" to "1",
                "t" to "2",
                "m" to "0"
            )

            // Latitude and longitude share one value here, so the comma is percent-encoded to %2C.
            BAIDU -> linkedMapOf(
                "origin" to "${origin.lat},${origin.lon}",
                "destination" to "${destination.lat},${destination.lon}",
                "coord_type" to "wgs84",
                "src" to "andr.nvi.nvihelp"
            )
        }
        val scheme = if (this == AMAP) "amapuri://route/plan/?" else "baidumap://map/walknavi?"
        // URLEncoder uses form encoding, so a space becomes a plus: "NVI Help" becomes "NVI+Help".
        return scheme + parameters.entries.joinToString("&") { (key, value) ->
            "$key=${URLEncoder.encode(value, "UTF-8")}"
        }
    }
}
