/*
 * Shows the navigation details of a help request as a Compose card: destination, help reason and
 * pause state, a sketch of the planned route, and the age and accuracy of the latest location. A
 * clock state ticks once a second, so location fixes drop out on their own once their fresh check
 * fails, and their "seconds ago" text stays current. The route, the destination and a fresh map
 * fix are projected together through one HelpRouteViewport, and the private xy helper places them
 * inside the canvas with an inset. Raw GPS fixes appear only as text and are never drawn on the
 * route.
 */
package com.example.nvihelp

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale

@Composable
internal fun CallNavigationPanel(
    context: HelpNavigationContext?,
    mapFix: HelpMapFix? = null,
    gpsFix: NearbyFix? = null,
    preview: Boolean = false,
    locationAllowed: Boolean = true,
    requestLocation: () -> Unit = {}
) {
    // Holds SystemClock.elapsedRealtime. The age math below subtracts measuredAt from it, so fix
    // timestamps are assumed to share this time base.
    val now = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // The Unit key starts this loop once when the panel enters composition, and it is cancelled
    // when the panel leaves. Each write recomposes the panel even when no new fix arrives.
    LaunchedEffect(Unit) { while(true) { now.longValue = SystemClock.elapsedRealtime(); delay(1_000) } }
    // A fix that fails its fresh check at the current tick becomes null. It is then treated as
    // absent everywhere below, both on the canvas and in the text.
    val currentMapFix = mapFix?.takeIf { it.fresh(now.longValue) }
    val currentGpsFix = gpsFix?.takeIf { it.fresh(now.longValue) }
    val route = context?.route.orEmpty()
    val destination = context?.destination

    Surface(shape = RoundedCornerShape(24.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (preview) "本次求助的出行信息" else "求助者的出行信息", style = MaterialTheme.typography.titleLarge)
            Text(destination?.name ?: "未设置导航目的地", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            if (context != null) Text(helpReasonLabel(context.reason) + if (context.paused) " · 导航已暂停" else "", style = MaterialTheme.typography.bodyMedium)
            // At least two points are needed to draw a line. With fewer points, only the fallback
            // text is shown.
            if (route.size >= 2) {
                Text("求助时的计划路线 · 北向上", style = MaterialTheme.typography.labelLarge)
                // The destination and the current map point join the route in the viewport, so
                // every marker drawn lands inside the frame. remember rebuilds the viewport only
                // when this list changes.
                val points = route + listOfNotNull(destination?.point, currentMapFix?.point)
                val viewport = remember(points) { HelpRouteViewport(points) }
                val pathColor = MaterialTheme.colorScheme.primary
                val destinationColor = Color(0xFFCD5B35L)
                val currentColor = Color(0xFF1C6AD5L)
                Canvas(Modifier.fillMaxWidth().height(220.dp).semantics { contentDescription = "计划路线示意，绿色为路线，橙色为目的地，蓝色为有效的当前位置。北方朝上。" }) {
                    val inset = 16.dp.toPx()
                    val path = Path()
                    route.forEachIndexed { index, point ->
                        val offset = point.xy(this, viewport, inset)
                        // The first point starts the path and each later point extends it, so the
                        // route draws as one connected polyline.
                        if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                    }
                    drawPath(path, pathColor, style = Stroke(width = 4.dp.toPx()))
                    drawCircle(pathColor, 5.dp.toPx(), route.first().xy(this, viewport, inset))
                    // Without a destination point, the last route point is marked instead.
                    drawCircle(destinationColor, 8.dp.toPx(), (destination?.point ?: route.last()).xy(this, viewport, inset))
                    currentMapFix?.point?.let { point ->
                        val center = point.xy(this, viewport, inset)
                        // The larger white circle under the 7dp blue dot leaves a 3dp ring that
                        // sets the dot apart from the route.
                        drawCircle(Color.White, 10.dp.toPx(), center)
                        drawCircle(currentColor, 7.dp.toPx(), center)
                    }
                }
                Text("绿线：计划路线　橙点：目的地　蓝点：当前位置", style = MaterialTheme.typography.labelMedium)
                Text("路线示意，不包含街道底图或实时障碍物。", style = MaterialTheme.typography.bodySmall)
            } else Text("尚未收到可用的计划路线", style = MaterialTheme.typography.bodyMedium)
            if (currentMapFix == null && currentGpsFix == null) Text("等待有效定位；过期的位置不会显示为当前位置。", style = MaterialTheme.typography.bodyMedium)
            else {
                // This branch runs only when at least one fix is present, so a null map fix means
                // the GPS fix exists. The map fix takes priority for the time and accuracy values.
                val measuredAt = currentMapFix?.measuredAt ?: currentGpsFix!!.measuredAt
                val radius = currentMapFix?.accuracy ?: currentGpsFix!!.accuracy
                val prefix = if (currentMapFix != null) "地图位置：" else "位置："
                // Integer division truncates: now 10_500 with measuredAt 7_200 gives 3_300 ms,
                // shown as 3 seconds. coerceAtLeast(0) keeps a timestamp later than now from
                // showing a negative age.
                Text("$prefix${(now.longValue - measuredAt).coerceAtLeast(0) / 1_000} 秒前更新 · 定位精度 ±${radius.toInt()} 米", style = MaterialTheme.typography.bodyMedium)
                // Locale.CHINA fixes the number format no matter what the device locale is. This
                // line also appears when a map fix is present.
                currentGpsFix?.let { fix -> Text(String.format(Locale.CHINA, "GPS：%.6f, %.6f（WGS84，%d 秒前，±%.0f 米）", fix.lat, fix.lon, (now.longValue - fix.measuredAt).coerceAtLeast(0) / 1_000, fix.accuracy), style = MaterialTheme.typography.bodySmall) }
                if (currentGpsFix != null && currentMapFix == null && route.isNotEmpty()) Text("地图坐标暂不可用，未将 GPS 坐标直接叠加到高德路线。", style = MaterialTheme.typography.bodySmall)
            }
            if (preview) {
                Text("呼叫时发送目的地和计划路线；通话期间更新位置，结束后停止共享。", style = MaterialTheme.typography.bodySmall)
                if (!locationAllowed) OutlinedButton(requestLocation, Modifier.fillMaxWidth()) { Text("授权定位以共享当前位置") }
            }
        }
    }
}

// Projects a map point into the canvas, keeping an inset on every side.
private fun HelpMapPoint.xy(scope: DrawScope, viewport: HelpRouteViewport, inset: Float): Offset {
    // The inset is removed from both sides. The floor of 1 keeps the extent positive: a 20px-wide
    // canvas with a 42px inset yields 1 rather than -64.
    val width = (scope.size.width - inset * 2).coerceAtLeast(1f)
    val height = (scope.size.height - inset * 2).coerceAtLeast(1f)
    val projected = viewport.project(this, width, height)
    return Offset(inset + projected.first, inset + projected.second)
}
