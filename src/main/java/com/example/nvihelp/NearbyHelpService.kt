package com.example.nvihelp

import android.location.Location
import android.os.SystemClock

import org.json.JSONObject

fun Location.toNearbyFix() = NearbyFix(
    latitude,
    longitude,
    accuracy.toDouble(),
    elapsedRealtimeNanos / 1_000_000
)

fun locationHeartbeat(location: Location?, available: Boolean): JSONObject {
    val body = JSONObject().put("available", available)
    val now = SystemClock.elapsedRealtime()
    val usable = location?.takeIf { it.hasAccuracy() && it.toNearbyFix().fresh(now) }
    if (usable != null) {
        body.put("lat", usable.latitude)
            .put("lon", usable.longitude)
            .put("accuracy", usable.accuracy)
            .put("location_age_ms", now - usable.elapsedRealtimeNanos / 1_000_000)
    }
    return body
}
