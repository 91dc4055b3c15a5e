/*
 * Renders one booking as a Compose card from its JSON: the details, the helper's name, any pending
 * change, and action buttons chosen by the viewer's role (owner or helper) and the booking state.
 * Each action goes through activity.bookingAction with an action name, sometimes after an
 * activity.ask confirmation, and most buttons are disabled while activity.busy is set.
 */
package com.example.nvihelp

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import org.json.JSONObject

class CareBookingCard(
    private val b: JSONObject,
    private val mine: String?,
    private val owner: Boolean,
    private val helper: Boolean,
    private val state: String,
    private val activity: CareActivity,
) {
    @Composable
    fun ColumnScope.Content() {
        // getJSONObject throws if "details" is absent, so every booking passed in must carry it.
        val d = b.getJSONObject("details")
        Text(bookingText(d))
        if (!b.isNull("helper_name")) Text("帮助者：" + b.optString("helper_name"))
        val change = b.optJSONObject("change")
        if (change != null) {
            Text("待确认的新安排（原预约仍有效）：\n" + bookingText(change))
            // Only the party who did not propose the change may confirm or reject it, and only if
            // they are the owner or the helper.
            if (b.optString("changed_by") != mine && (owner || helper)) Row {
                TextButton({ activity.bookingAction(b, "confirm_change") }, enabled = !activity.busy) { Text("确认") }
                TextButton({ activity.bookingAction(b, "reject_change") }, enabled = !activity.busy) { Text("拒绝并保留原预约") }
            }
        }
        // Owners cannot accept their own open booking.
        if (state == "open" && !owner) Button({
            activity.ask("接受此预约？\n" + bookingText(d)) { activity.bookingAction(b, "accept") }
        }, enabled = !activity.busy) { Text("接受挂单") }
        // 有待确认改期时，暂停出发，直到双方确认或拒绝。
        if (helper && state == "accepted") Button({ activity.bookingAction(b, "depart") }, enabled = !activity.busy && change == null) { Text(if (change == null) "出发" else "请先处理改期确认") }
        if (helper && setOf("accepted", "en_route", "arrived").contains(state)) OutlinedButton({
            // Navigates to the original details' coordinates, not the pending change's, and
            // getDouble throws if lat or lon is missing.
            activity.navigate(d.getDouble("lat"), d.getDouble("lon"))
        }) { Text("导航") }
        if (helper && state == "en_route") Button({ activity.bookingAction(b, "arrive") }, enabled = !activity.busy) { Text("到达，生成码") }
        if (owner && state == "arrived") Button({ activity.ask("确认本次帮助已完成？") { activity.bookingAction(b, "complete") } }, enabled = !activity.busy) { Text("完成并通知帮助者") }
        if ((owner || helper) && setOf("open", "accepted", "en_route", "arrived").contains(state)) {
            // Editing is offered only before departure with no change pending; it sets the form
            // state instead of sending an action.
            if (state in setOf("open", "accepted") && change == null) TextButton({ activity.editing = b; activity.form = "booking" }) { Text("修改") }
            TextButton({ activity.ask("取消这次预约？对方会收到状态提醒。") { activity.bookingAction(b, "cancel") } }, enabled = !activity.busy) { Text("取消") }
        }
    }
}
