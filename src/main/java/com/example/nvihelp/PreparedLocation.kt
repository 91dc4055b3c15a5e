package com.example.nvihelp

import org.json.JSONObject

/** Ages the prepared location by the time elapsed since preparation, or drops it when it is stale. */
fun refreshPreparedLocation(body: JSONObject, preparedAt: Long, now: Long): JSONObject {
    // The round trip through toString means the caller's body is never changed.
    val next = JSONObject(body.toString())
    val age = body.optLong("location_age_ms", -1)
    val elapsed = now - preparedAt
    // The total age must stay within 30 000 ms, so age 10 000 after 5 000 ms elapsed becomes 15
    // 000.
    if (preparedAt < 0 || elapsed !in 0..30_000 || age !in 0..(30_000 - elapsed)) {
        for (field in listOf("lat", "lon", "accuracy", "location_age_ms", "map_position")) next.remove(field)
        return next
    }
    next.put("location_age_ms", age + elapsed)
    return next
}
