/*
 * Pins the position rules used during calls, all of which take the current time in milliseconds as
 * an argument so each window is tested at its exact edge. They cover when a server call yields a
 * usable WGS84 nearby fix, the 30 s freshness of GPS and map fixes, the distance and compass text
 * between two fixes, walking-map route URIs, aging of a prepared location before it is sent,
 * strict parsing of cloud navigation plans, the per-call navigation bundle, the map position taken
 * from a heartbeat, and the initial endpoint choice.
 */
package com.example.nvihelp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PositionRulesTest {
    /**
     * Copies through the string form, so the original object is never modified.
     */
    private fun JSONObject.with(key: String, value: Any) = JSONObject(toString()).put(key, value)

    @Test
    fun nearbyFixComesOnlyFromAConnectedWgs84NearbyCallAtMost30sOld() {
        val call = JSONObject("""{"category":"nearby","state":"connected","coordinate_system":"wgs84","lat":31.2,"lon":121.5,"accuracy":8,"location_age_ms":5000}""")
        // measuredAt is now minus the location age: 100,000 - 5,000 = 95,000, and an age of
        // exactly 30,000 is still accepted.
        assertEquals(NearbyFix(31.2, 121.5, 8.0, 95_000), NearbyFix.fromCall(call, 100_000))
        assertEquals(70_000L, NearbyFix.fromCall(call.with("location_age_ms", 30_000), 100_000)?.measuredAt)
        // A wrong category, state or coordinate system, a null coordinate or accuracy, or an age
        // that is over 30,000, negative or not a number each gives null.
        listOf("category" to "remote", "state" to "ringing", "coordinate_system" to "gcj02", "lat" to JSONObject.NULL,
            "accuracy" to JSONObject.NULL, "location_age_ms" to 30_001, "location_age_ms" to -1, "location_age_ms" to "soon")
            .forEach { (k, v) -> assertNull("$k=$v", NearbyFix.fromCall(call.with(k, v), 100_000)) }
        assertNull(NearbyFix.fromCall(null, 100_000))
    }

    @Test
    fun nearbyFixIsFreshForValidPointsUpTo30sAndNeverFromTheFuture() {
        val fix = NearbyFix(31.2, 121.5, 8.0, 10_000)
        // A fix is fresh from its measurement time to 30,000 ms later; a fix stamped in the future
        // is not fresh.
        assertTrue(fix.fresh(10_000) && fix.fresh(40_000))
        assertFalse(fix.fresh(40_001) || fix.fresh(9_999))
        // Coordinates out of range, NaN, or zero or infinite accuracy are never fresh.
        listOf(fix.copy(lat = 90.1), fix.copy(lon = -180.1), fix.copy(lat = Double.NaN), fix.copy(accuracy = 0.0), fix.copy(accuracy = Double.POSITIVE_INFINITY))
            .forEach { assertFalse("$it", it.fresh(20_000)) }
    }

    @Test
    fun nearbyDirectionNeedsFreshFixesAndNamesTheSector() {
        val me = NearbyFix(0.0, 0.0, 5.0, 1_000)
        // Both fixes are measured at 1,000 and judged at 2,000.
        fun to(lat: Double, lon: Double, accuracy: Double = 5.0, at: Long = 1_000) = nearbyDirection(me, NearbyFix(lat, lon, accuracy, at), 2_000)
        fun says(metres: Int, side: String) = "直线约 $metres 米 · 位于你的${side}侧\n实际步行路线请使用地图"
        // 0.001 degrees is about 111 m. A slight westward lean stays in the north sector at 113 m,
        // and equal steps south and east give south-east at 157 m (111 × √2).
        assertEquals(listOf(says(111, "北"), says(111, "西"), says(113, "北"), says(157, "东南")),
            listOf(to(0.001, 0.0), to(0.0, -0.001), to(0.001, -0.0002), to(-0.001, 0.001)))
        // Fixes about 11 m apart with accuracies of 7 m and 5 m count as inside the error range.
        assertEquals("已在定位误差范围内，请通过语音确认对方位置", to(0.0001, 0.0, accuracy = 7.0))
        // A fix measured at -29,001 is 31,001 ms old at 2,000, so no direction is given.
        assertNull(to(0.001, 0.0, at = -29_001))
        assertNull(nearbyDirection(null, me, 2_000))
        // At 999 the fix measured at 1,000 lies in the future, so there is no direction even to
        // itself.
        assertNull(nearbyDirection(me, me, 999))
    }

    @Test
    fun walkingMapRoutesOnlyFreshFixesWithEncodedParameters() {
        val from = NearbyFix(31.2, 121.5, 5.0, 0)
        val to = NearbyFix(31.21, 121.51, 5.0, 0)
        // Parameters are form-encoded: the destination name is percent-encoded UTF-8 and the comma
        // inside the other map's points becomes %2C.
        assertEquals("amapuri://route/plan/?sourceApplication=NVI+Help&slat=31.2&slon=121.5&dlat=31.21&dlon=121.51" +
            "&dname=%E6%B1%82%E5%8A%A9%E8%80%85%E4%BD%8D%E7%BD%AE&dev=1&t=2&m=0", WalkingMap.AMAP.route(from, to, 1_000))
        assertEquals("baidumap://map/walknavi?origin=31.2%2C121.5&destination=31.21%2C121.51&coord_type=wgs84&src=andr.nvi.nvihelp",
            WalkingMap.BAIDU.route(from, to, 1_000))
        // A destination measured at -29,001 is 30,001 ms old at 1,000, so route throws with
        // fresh_location_required.
        val stale = runCatching { WalkingMap.BAIDU.route(from, to.copy(measuredAt = -29_001), 1_000) }.exceptionOrNull()
        assertTrue(stale is IllegalArgumentException && stale.message == "fresh_location_required")
    }

    @Test
    fun preparedLocationAgesWithElapsedTimeOrIsDroppedPast30s() {
        val body = JSONObject("""{"lat":31.2,"lon":121.5,"accuracy":8,"location_age_ms":10000,"map_position":{"lat":1,"lon":2},"note":"x"}""")
        // Captured at 1,000 and sent at 6,000, 5,000 ms have passed, so an age of 10,000 becomes
        // 15,000 and all six keys stay.
        val aged = refreshPreparedLocation(body, 1_000, 6_000)
        assertEquals(15_000L, aged.getLong("location_age_ms"))
        assertEquals(6, aged.length())
        // 25,000 plus 5,000 reaches the 30,000 limit exactly and is kept.
        assertEquals(30_000L, refreshPreparedLocation(body.with("location_age_ms", 25_000), 1_000, 6_000).getLong("location_age_ms"))
        // Aging past 30,000, a negative capture time, a send time before the capture, or a
        // non-numeric age each strips every location key, map_position included, and leaves only
        // unrelated keys.
        listOf(refreshPreparedLocation(body.with("location_age_ms", 25_001), 1_000, 6_000), refreshPreparedLocation(body, -1, 6_000),
            refreshPreparedLocation(body, 6_000, 5_999), refreshPreparedLocation(body, 0, 30_001), refreshPreparedLocation(body.with("location_age_ms", "old"), 0, 0))
            .forEach { assertEquals("$it", setOf("note"), it.keys().asSequence().toSet()) }
        // The input body is left unchanged; a copy is returned.
        assertEquals(10_000L, body.getLong("location_age_ms"))
        assertEquals(6, body.length())
    }

    @Test
    fun mapFixIsFreshWithAccuracyUpTo5kmAndAgeUpTo30s() {
        val fix = HelpMapFix(HelpMapPoint(31.2, 121.5), 5_000.0, 1_000)
        // Map fixes accept accuracy up to 5,000 m within the same 30 s window.
        assertTrue(fix.fresh(1_000) && fix.fresh(31_000))
        assertFalse(fix.fresh(31_001) || fix.fresh(999))
        listOf(fix.copy(accuracy = 5_000.1), fix.copy(accuracy = 0.0), fix.copy(accuracy = Double.NaN), fix.copy(point = HelpMapPoint(90.5, 0.0)),
            fix.copy(point = HelpMapPoint(0.0, Double.NaN)), fix.copy(measuredAt = -1)).forEach { assertFalse("$it", it.fresh(1_000)) }
    }

    @Test
    fun navigationContextParsesOnlyStrictCloudPlans() {
        // The destination name is trimmed, and the pause flag and reason are carried into the
        // result.
        val plan = JSONObject("""{"schema_version":1,"source":"cloud_plan","route_coordinate_system":"gcj02","navigation_paused":true,"reason":"crossing",
            "destination":{"name":"  人民广场 ","lat":31.23,"lon":121.47,"coordinate_system":"gcj02"},"route":[{"lat":31.2,"lon":121.5},{"lat":31.21,"lon":121.49}]}""")
        assertEquals(HelpNavigationContext(HelpRouteDestination("人民广场", HelpMapPoint(31.23, 121.47)), listOf(HelpMapPoint(31.2, 121.5), HelpMapPoint(31.21, 121.49)), true, "crossing"),
            HelpNavigationContext.parse(plan))
        // A null destination and an empty route are allowed, and an unrecognised reason becomes
        // manual_request.
        assertEquals(HelpNavigationContext(null, emptyList(), false, "manual_request"),
            HelpNavigationContext.parse(plan.with("destination", JSONObject.NULL).with("route", JSONArray()).with("navigation_paused", false).with("reason", "other")))
        fun points(n: Int) = JSONArray(List(n) { JSONObject().put("lat", 0).put("lon", 0) })
        // A route of 2,000 points is accepted, while 2,001 is rejected below.
        assertNotNull(HelpNavigationContext.parse(plan.with("route", points(2_000))))
        val place = plan.getJSONObject("destination")
        // Each replacement breaks one rule: a string-typed number or flag, another source or route
        // system, a string destination, a blank or 161-character name, a WGS84 destination, a
        // route entry that is not an object, out of range or string-typed.
        listOf("schema_version" to "1", "source" to "local", "route_coordinate_system" to "wgs84", "navigation_paused" to "true", "destination" to "广场",
            "destination" to place.with("name", "   "), "destination" to place.with("name", "路".repeat(161)), "destination" to place.with("coordinate_system", "wgs84"),
            "destination" to place.with("lat", "31.23"), "route" to JSONArray().put(5), "route" to JSONArray().put(JSONObject().put("lat", 91).put("lon", 0)),
            "route" to JSONArray().put(JSONObject().put("lat", "31.2").put("lon", 121.5)), "route" to points(2_001))
            .forEach { (k, v) -> assertNull("$k=$v", HelpNavigationContext.parse(plan.with(k, v))) }
        assertNull(HelpNavigationContext.parse(null))
    }

    @Test
    fun callNavigationReadsRingingOrConnectedCallsKeepingOnlyFreshFixes() {
        val position = JSONObject("""{"lat":31.19,"lon":121.49,"accuracy":12,"location_age_ms":4000}""")
        val call = JSONObject("""{"state":"ringing","lat":31.2,"lon":121.5,"accuracy":8,"location_age_ms":2000,
            "navigation":{"schema_version":1,"source":"cloud_plan","route_coordinate_system":"gcj02","navigation_paused":false,"destination":null,"route":[]}}""")
            .put("navigation_position", position)
        val nav = HelpNavigationContext(null, emptyList(), false, "manual_request")
        val map = HelpMapFix(HelpMapPoint(31.19, 121.49), 12.0, 6_000)
        val gps = NearbyFix(31.2, 121.5, 8.0, 8_000)
        // At 10,000 the map point aged 4,000 gets measuredAt 6,000 and the GPS fix aged 2,000 gets
        // 8,000. A stale GPS age or 5,001 m map accuracy drops only that fix, a string latitude
        // drops the GPS fix, an empty navigation object drops the plan, a negative now drops both
        // fixes, and an ended or null call gives null.
        assertEquals(listOf(HelpCallNavigation(nav, map, gps), HelpCallNavigation(nav, null, null), HelpCallNavigation(nav, map, null),
            HelpCallNavigation(null, map, gps), HelpCallNavigation(nav, null, null), null, null), listOf(
            HelpCallNavigation.fromCall(call, 10_000),
            HelpCallNavigation.fromCall(call.with("state", "connected").with("location_age_ms", 30_001).with("navigation_position", position.with("accuracy", 5_001)), 10_000),
            HelpCallNavigation.fromCall(call.with("lat", "31.2"), 10_000),
            HelpCallNavigation.fromCall(call.with("navigation", JSONObject()), 10_000),
            HelpCallNavigation.fromCall(call, -1),
            HelpCallNavigation.fromCall(call.with("state", "ended"), 10_000),
            HelpCallNavigation.fromCall(null, 10_000)))
    }

    @Test
    fun callMapPositionCopiesTheMapPointWithTheHeartbeatAccuracyAndAge() {
        val beat = JSONObject("""{"lat":31.2,"lon":121.5,"accuracy":8.5,"location_age_ms":3000,"map_position":{"lat":31.19,"lon":121.49,"coordinate_system":"gcj02"}}""")
        // The heartbeat's accuracy and location_age_ms are appended as accuracy and age_ms after
        // the map point's own keys, while the heartbeat's own map_position keeps its three keys.
        assertEquals("""{"lat":31.19,"lon":121.49,"coordinate_system":"gcj02","accuracy":8.5,"age_ms":3000}""", callMapPosition(beat).toString())
        assertEquals(3, beat.getJSONObject("map_position").length())
        // Without map_position there is nothing to copy, so the result is null.
        assertNull(callMapPosition(JSONObject(beat.toString()).apply { remove("map_position") }))
        // A null accuracy throws JSONException instead of giving null.
        assertTrue(runCatching { callMapPosition(beat.with("accuracy", JSONObject.NULL)) }.exceptionOrNull() is JSONException)
    }

    @Test
    fun initialEndpointReplacesBlankAndEarlierDeploymentsOnlyBeforeMigration() {
        val default = HelpEndpointSettings.DEFAULT_URL
        // Before migration, null, blank and the listed older addresses, even with surrounding
        // spaces, fall back to DEFAULT_URL, while any other address stays.
        assertEquals(listOf(default, default, default, default, "https://help.example.org"),
            listOf(null, " ", "https://assist-old-a.example/", " https://assist-old-e.example ", "https://help.example.org")
                .map { HelpEndpointSettings.initialEndpoint(it, migrationCompleted = false) })
        // After migration only null or blank input falls back, and an older address is kept as
        // given.
        assertEquals(listOf(default, default, "https://assist-old-a.example/"),
            listOf(null, "", "https://assist-old-a.example/").map { HelpEndpointSettings.initialEndpoint(it, migrationCompleted = true) })
    }
}
