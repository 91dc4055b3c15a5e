package com.example.nvihelp

import kotlin.math.cos

/**
 * Fits the points into a canvas north-up. One scale serves both axes, so the route keeps its shape,
 * and the points are centred on the side that has room left.
 */
internal class HelpRouteViewport(points: List<HelpMapPoint>) {
    private val minLat = points.minOf { it.lat }
    private val maxLat = points.maxOf { it.lat }
    private val minLon = points.minOf { it.lon }
    private val maxLon = points.maxOf { it.lon }
    // A degree of longitude shrinks towards the poles; without this the route looks stretched
    // east-west.
    private val lonScale = cos(Math.toRadians((minLat + maxLat) / 2))

    fun project(point: HelpMapPoint, width: Float, height: Float): Pair<Float, Float> {
        val spanX = (maxLon - minLon) * lonScale
        val spanY = maxLat - minLat
        // A zero span (one point, or a line along an axis) leaves that axis free; all points at
        // one spot give no scale and sit in the centre.
        val scale = minOf(
            if (spanX > 0) width / spanX else Double.MAX_VALUE,
            if (spanY > 0) height / spanY else Double.MAX_VALUE,
        ).takeIf { it < Double.MAX_VALUE } ?: 0.0
        val x = width / 2 + (point.lon - (minLon + maxLon) / 2) * lonScale * scale
        // Screen y grows downwards, so north (larger lat) goes up.
        val y = height / 2 - (point.lat - (minLat + maxLat) / 2) * scale
        return Pair(x.toFloat(), y.toFloat())
    }
}
