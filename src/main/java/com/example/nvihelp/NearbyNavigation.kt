/*
 * Describes as Chinese text where the target lies from the origin. It finds the great-circle
 * distance with the haversine formula on a mean earth radius, then rounds the initial bearing to
 * one of eight compass sectors. Both fixes must be fresh, or null is returned.
 */
package com.example.nvihelp

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

fun nearbyDirection(origin: NearbyFix?, target: NearbyFix?, now: Long): String? {
    if (origin == null || !origin.fresh(now) || target == null || !target.fresh(now)) return null
    val originLatitude = Math.toRadians(origin.lat)
    val targetLatitude = Math.toRadians(target.lat)
    val deltaLon = Math.toRadians(target.lon - origin.lon)
    val deltaLat = targetLatitude - originLatitude
    val haversine = sin(deltaLat / 2).pow(2) +
        cos(originLatitude) * cos(targetLatitude) *
        sin(deltaLon / 2).pow(2)
    val distance = 2 * 6_371_008.8 * asin(sqrt(haversine.coerceIn(0.0, 1.0)))
    // When the gap is within the two accuracies added together, no distance or direction is given.
    if (distance <= origin.accuracy + target.accuracy) {
        return "已在定位误差范围内，请通过语音确认对方位置"
    }
    val y = sin(deltaLon) * cos(targetLatitude)
    val x = cos(originLatitude) * sin(targetLatitude) -
        sin(originLatitude) * cos(targetLatitude) * cos(deltaLon)
    val bearing = (Math.toDegrees(atan2(y, x)) + 360) % 360
    val directions = listOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")
    // Adding 22.5 centres each 45° sector, so a bearing of 350° gives index 8, which wraps to
    // north.
    val direction = directions[(((bearing + 22.5) / 45).toInt()) % directions.size]
    return String.format(
        Locale.CHINA,
        "直线约 %.0f 米 · 位于你的%s侧\n实际步行路线请使用地图",
        distance,
        direction
    )
}
