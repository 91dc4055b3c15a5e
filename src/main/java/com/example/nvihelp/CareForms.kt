/*
 * Compose forms and display helpers for booking on-site help and for suggesting places, with every
 * record carried as a JSONObject. BookingForm and FamilyPlaceForm keep each input as remembered
 * state seeded from an optional initial object. Input is checked only when the submit button is
 * pressed, and a newly built JSONObject then goes to the caller's submit callback. CareCard gives
 * both forms a shared titled card, and CareField a full-width labelled text field. travelDate,
 * bookingText and bookingStatus turn stored booking values into readable Chinese text.
 */
package com.example.nvihelp

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Fractional seconds become milliseconds by truncation, so 1.5 gives 1500 ms; the result uses the
 * device's default time zone.
 */
fun travelDate(seconds: Double): String = SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(Date((seconds * 1000).toLong()))
/**
 * Missing keys fall back to the optX defaults: 60 for minutes, empty text for strings and NaN for
 * coordinates.
 */
fun bookingText(d: JSONObject): String { return "${travelDate(d.optDouble("starts"))} · ${d.optInt("minutes", 60)} 分钟\n${d.optString("place")} · ${d.optString("task")}\n${d.optString("notes")}\nWGS84：${d.optDouble("lat")}, ${d.optDouble("lon")}" }
/**
 * Unknown status codes are shown unchanged rather than hidden.
 */
fun bookingStatus(s: String) = mapOf("open" to "等待接单", "accepted" to "已预约", "en_route" to "正在前往", "arrived" to "已到达", "completed" to "已完成", "cancelled" to "已取消")[s] ?: s
/**
 * The title and the caller's content share one column, spaced 10 dp apart.
 */
@Composable fun CareCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.primaryContainer)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { Text(title, style = MaterialTheme.typography.titleLarge); content() }
    }
}
/**
 * Returns the text field itself and keeps no state, so the caller must store the value and update
 * it in change.
 */
@Composable fun CareField(label: String, value: String, change: (String) -> Unit) = OutlinedTextField(value, change, Modifier.fillMaxWidth(), label = { Text(label) })
/**
 * here supplies the current latitude and longitude, or null when no position is available; submit
 * receives the validated booking.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable fun BookingForm(initial: JSONObject?, here: () -> Pair<Double, Double>?, submit: (JSONObject) -> Unit, cancel: () -> Unit) {
    // The date and time dialogs need an Android Context, so it is captured while composing.
    val context = LocalContext.current
    // New bookings default to two hours from now, in whole seconds
    var starts by remember { mutableStateOf(initial?.optDouble("starts") ?: (System.currentTimeMillis() / 1000 + 7200).toDouble()) }
    // Minutes are held as text so the field can be left blank while typing.
    var minutes by remember { mutableStateOf(initial?.optInt("minutes", 60)?.toString() ?: "60") }
    var place by remember { mutableStateOf(initial?.optString("place") ?: "") }
    // An initial object without lat yields NaN, shown as "NaN", which the finiteness check at
    // submit rejects.
    var lat by remember { mutableStateOf(initial?.optDouble("lat")?.toString() ?: "") }
    var lon by remember { mutableStateOf(initial?.optDouble("lon")?.toString() ?: "") }
    var notes by remember { mutableStateOf(initial?.optString("notes") ?: "") }
    var task by remember { mutableStateOf(initial?.optString("task") ?: "找入口") }
    var error by remember { mutableStateOf("") }
    // The start button opens a date picker seeded from starts, then a 24-hour time picker; starts
    // changes only after a time is set, to whole-minute epoch seconds.
    CareCard("现场帮助预约") {
        OutlinedButton(onClick = {
            val calendar = Calendar.getInstance().apply { timeInMillis = (starts * 1000).toLong() }
            DatePickerDialog(context, { _, y, m, d -> calendar.set(y, m, d); TimePickerDialog(context, { _, h, min -> calendar.set(Calendar.HOUR_OF_DAY, h); calendar.set(Calendar.MINUTE, min); calendar.set(Calendar.SECOND, 0); starts = calendar.timeInMillis / 1000.0 }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show() }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }, Modifier.fillMaxWidth()) { Text("开始时间：${travelDate(starts)}") }
        CareField("预计时长（分钟，留空按 60 分钟）", minutes) { minutes = it }
        // This preview shows 60 for any unparseable text, although submit rejects such text.
        Text("本次将占用 ${minutes.toIntOrNull() ?: 60} 分钟，预约之间不允许重叠")
        CareField("会合地点名称", place) { place = it }
        // A successful fix clears any earlier error, and a null fix reports one.
        OutlinedButton(onClick = { here()?.let { lat = it.first.toString(); lon = it.second.toString(); error = "" } ?: run { error = "尚无新鲜定位，请允许定位并稍候" } }, Modifier.fillMaxWidth()) { Text("使用当前 GPS 坐标") }
        CareField("GPS 纬度 WGS84", lat) { lat = it }
        CareField("GPS 经度 WGS84", lon) { lon = it }
        Text("请使用原始 GPS 坐标；不要将高德 GCJ-02 坐标直接填入。")
        // Only one task can be selected; tapping a chip replaces the previous choice.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { listOf("找入口", "前往会议", "人多避让", "设备维护", "前往其他位置").forEach { item -> FilterChip(task == item, { task = item }, { Text(item) }) } }
        CareField("会合备注与帮助内容", notes) { notes = it }
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        // A blank duration means 60, while text that is not a number gives null and fails. The
        // range 10..480 rejects 5 and accepts 480. Notes are cut to 500 characters, and system is
        // always WGS84.
        Button(onClick = {
            val ln = lat.toDoubleOrNull(); val lg = lon.toDoubleOrNull(); val duration = if (minutes.isBlank()) 60 else minutes.toIntOrNull()
            if (place.isBlank() || ln == null || lg == null || !ln.isFinite() || !lg.isFinite() || ln !in -90.0..90.0 || lg !in -180.0..180.0 || duration == null || duration !in 10..480) { error = "请填写地点、有效 GPS 坐标及 10–480 分钟的时长" }
            else submit(JSONObject().put("starts", starts).put("minutes", duration).put("place", place.trim()).put("lat", ln).put("lon", lg).put("notes", notes.take(500)).put("task", task).put("system", "WGS84"))
        }, Modifier.fillMaxWidth().height(56.dp)) { Text(if (initial == null) "保存预约" else "编辑并重新确认") }
        TextButton(cancel) { Text("取消") }
    }
}
/**
 * kind picks the title; only "favorite" edits send identifying data back.
 */
@Composable fun FamilyPlaceForm(initial: JSONObject?, kind: String, submit: (JSONObject) -> Unit, cancel: () -> Unit) {
    var name by remember { mutableStateOf(initial?.optString("name") ?: "") }
    var lat by remember { mutableStateOf(initial?.optDouble("lat")?.toString() ?: "") }
    var lon by remember { mutableStateOf(initial?.optDouble("lon")?.toString() ?: "") }
    // New suggestions default to GCJ-02, unlike bookings, which are always WGS84.
    var system by remember { mutableStateOf(initial?.optString("system") ?: "GCJ-02") }
    var error by remember { mutableStateOf("") }
    CareCard(if (kind == "favorite") "建议常用目的地" else "建议下一次导航目的地") {
        CareField("地点昵称", name) { name = it }; CareField("纬度", lat) { lat = it }; CareField("经度", lon) { lon = it }
        Row { listOf("GCJ-02", "WGS84").forEach { FilterChip(system == it, { system = it }, { Text(it) }) } }
        Text("提交后需要求助者确认。下一次目的地不会替换正在进行的导航。")
        if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
        // Coordinates are checked as in BookingForm and sent with the chosen system, unconverted.
        // When a favorite is edited, the record's id and the whole initial object go with it under
        // expected.
        Button(onClick = { val ln = lat.toDoubleOrNull(); val lg = lon.toDoubleOrNull(); if (name.isBlank() || ln == null || lg == null || !ln.isFinite() || !lg.isFinite() || ln !in -90.0..90.0 || lg !in -180.0..180.0) error = "请输入昵称和有效坐标" else submit(JSONObject().put("name", name.trim()).put("lat", ln).put("lon", lg).put("system", system).also { if (initial != null && kind == "favorite") { it.put("id", initial.optString("id")); it.put("expected", initial) } }) }, Modifier.fillMaxWidth()) { Text("提交给真人确认") }
        TextButton(cancel) { Text("取消") }
    }
}
