/*
 * Reads navigation and position data from the dashboard's content provider through
 * `ContentResolver.call` and shapes it for help requests. Two methods are used: `help_snapshot`
 * returns a JSON position and route, and `help_map_position` converts a heartbeat coordinate.
 * Every reader first requires `trustedMainCamera` to pass. Every reader is wrapped in
 * `runCatching`, so any failed check, missing key or provider error yields null or leaves the
 * input unchanged rather than throwing. Outgoing positions always carry the `gcj02` coordinate
 * system, an accuracy and an age.
 */
package com.example.nvihelp

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import org.json.JSONObject

internal val navigationBridge = Uri.parse("content://com.example.nvidashboard.travel")

// Only accepts a GCJ-02 fix that is at most 30 s old and still fresh after the call.
internal fun readMainHelpMapFix(context: Context): HelpMapFix? = runCatching {
    check(trustedMainCamera(context))
    val started = SystemClock.elapsedRealtime()
    val response = context.contentResolver.call(navigationBridge, "help_snapshot", null, null)
    // A missing bundle or `json` string falls back to `{}`. `getJSONObject` then throws, so the
    // caller gets null.
    val position = JSONObject(response?.getString("json") ?: "{}").getJSONObject("position")
    check(position.getString("coordinate_system") == "gcj02")
    val age = position.getLong("age_ms")
    // The measurement time is set back from the start of the call, not its end. For example, if
    // `started` is 100000 and `age` is 5000, `measuredAt` becomes 95000.
    check(age in 0..30_000)
    HelpMapFix(
        HelpMapPoint(position.getDouble("lat"), position.getDouble("lon")),
        position.getDouble("accuracy"),
        started - age,
    ).takeIf { it.fresh(SystemClock.elapsedRealtime()) }
}.getOrNull()

/**
 * Returns null once the fix is no longer fresh at `now`. `age_ms` is recomputed against `now`, so
 * it grows between calls.
 */
internal fun HelpMapFix.callPosition(now: Long): JSONObject? = takeIf {
    it.fresh(now)
}?.point?.json()?.put("coordinate_system", "gcj02")
    ?.put("accuracy", accuracy)
    ?.put("age_ms", now - measuredAt)

internal fun readHelpNavigation(context: Context): HelpNavigationContext? = runCatching {
    check(trustedMainCamera(context))
    // `parse` itself returns null for a malformed snapshot. The surrounding `runCatching` covers
    // the trust check and provider failures.
    HelpNavigationContext.parse(
        JSONObject(
            context.contentResolver.call(navigationBridge, "help_snapshot", null, null)
                ?.getString("json") ?: "{}",
        ),
    )
}.getOrNull()

// Asks the dashboard to convert the heartbeat position to GCJ-02; failures leave the heartbeat untouched.
internal fun attachHelpMapPosition(context: Context, heartbeat: JSONObject): JSONObject {
    // `isNull` is also true for an absent key, so heartbeats without a coordinate skip the
    // provider call.
    if (heartbeat.isNull("lat") || heartbeat.isNull("lon")) return heartbeat
    runCatching {
        check(trustedMainCamera(context))
        val mapped = JSONObject(
            context.contentResolver.call(
                navigationBridge,
                "help_map_position",
                null,
                Bundle().apply {
                    putDouble("lat", heartbeat.getDouble("lat"))
                    putDouble("lon", heartbeat.getDouble("lon"))
                },
            )?.getString("json") ?: "{}",
        )
        val converted = HelpMapPoint(mapped.getDouble("lat"), mapped.getDouble("lon"))
        check(mapped.optString("coordinate_system") == "gcj02" && converted.valid())
        // This is reached only after every check passes, so `map_position` is either fully valid
        // or not written at all.
        heartbeat.put("map_position", converted.json().put("coordinate_system", "gcj02"))
    }
    return heartbeat
}

/**
 * Precondition: when `map_position` is present, the heartbeat must also hold `accuracy` and
 * `location_age_ms`, or `getDouble` or `getLong` throws here. The `toString` round trip copies the
 * object, so the added keys never alter the heartbeat's own `map_position`.
 */
internal fun callMapPosition(heartbeat: JSONObject): JSONObject? = heartbeat
    .optJSONObject("map_position")
    ?.let { JSONObject(it.toString()) }
    ?.put("accuracy", heartbeat.getDouble("accuracy"))
    ?.put("age_ms", heartbeat.getLong("location_age_ms"))
