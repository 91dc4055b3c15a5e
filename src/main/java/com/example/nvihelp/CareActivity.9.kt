package com.example.nvihelp

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.json.JSONArray

@Composable
private fun RouteOverview(route: JSONArray) {
    // Fewer than two points give no segment to draw, and the minOf/maxOf calls below would throw
    // on an empty list.
    if (route.length() < 2) { Text("尚未收到云端实际路线"); return }
    val points = route.objects().map { it.getDouble("lon") to it.getDouble("lat") }
    val minLon = points.minOf { it.first }
    val maxLon = points.maxOf { it.first }
    val minLat = points.minOf { it.second }
    val maxLat = points.maxOf { it.second }
    Text("云端实际规划路线 · GCJ-02\n路线示意，非实时障碍物地图；蓝点起点，红点终点")
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        val pad = 24f
        // One scale for both axes keeps the route's shape, and the floor stops division by zero
        // when every point shares a longitude or latitude.
        val scale = minOf((size.width - pad) / (maxLon - minLon).coerceAtLeast(0.00001), (size.height - pad) / (maxLat - minLat).coerceAtLeast(0.00001))
        // Maps lon/lat to canvas coordinates; latitude grows upwards
        fun p(value: Pair<Double, Double>) = Offset(
            (12 + (value.first - minLon) * scale).toFloat(), (size.height - 12 - (value.second - minLat) * scale).toFloat()
        )
        points.zipWithNext().forEach { (a, b) -> drawLine(Color(0xFF246C78), p(a), p(b), strokeWidth = 5f) }
        drawCircle(Color.Blue, 7f, p(points.first()))
        drawCircle(Color.Red, 7f, p(points.last()))
    }
}
