package com.example.nvihelp

import androidx.activity.ComponentActivity
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import java.util.UUID
import org.json.JSONObject

class CareActivity : ComponentActivity() {

    @Composable
    private fun FamilySettings(mine: String, requester: Boolean) {
        if (!requester) {
            val relatives = data.optJSONArray("relatives")?.objects().orEmpty()
            CareCard("协助家属设置", {
                for (r in relatives) {
                    val areas = r.opt("areas") as? JSONObject
                    // A positive area_count wins; an entry with only the older areas object is
                    // labelled as awaiting upgrade.
                    val label = if (r.optInt("area_count", 0) > 0) "已设置（${r.optInt("area_count")}）"
                    else if (areas != null) "已设置（旧版，即将升级）" else "未设置"
                    val title = r.optString("requester_name") + " 的联系方式和安全区域：" + label
                    Text(
                        if (r.optBoolean("ready")) title else "$title。请在上方登录家属账号完成设置。",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            })
            // The place form restarts whenever the form kind or the edited item changes.
            if (form in listOf("favorite", "destination")) {
                key(form, editing?.toString()) {
                    FamilyPlaceForm(editing, form!!, { p -> submitProposal(form!!, p) }, { form = null; editing = null })
                }
            }
            // A draft is sent as a reservation proposal only after the user confirms it.
            if (form == "draft") BookingForm(null, ::refresh, { p ->
                ask("将以下草稿提交给家属确认？\n" + bookingText(p)) { submitProposal("reservation", p) }
            }, { form = null })
        }
        for (p in data.optJSONArray("proposals")?.objects().orEmpty()) {
            val statuses = mapOf("pending" to "待确认", "approved" to "待应用到主 App", "applied" to "已应用", "rejected" to "已拒绝")
            CareCard(p.optString("sender_name") + " · " + statuses[p.optString("state")].toString()) {
                Text(proposalSummary(p))
                // The review button shows only to the requester, on their own proposals that are
                // pending or approved.
                if (requester && p.optString("owner") == mine &&
                    listOf("pending", "approved").contains(p.optString("state"))
                ) Button({ review = p }, enabled = !busy) { Text("查看改动和打开主程序") }
            }
        }
    }

    private fun submitProposal(kind: String, payload: JSONObject) = act {
        // Throws before any request when no relative is chosen, so the open form and edited item
        // are kept.
        require(relative.isNotBlank()) { "请选择家属" }
        // Every call creates a new request_key, including a resubmit of the same payload.
        api.request("/v1/care/proposals", body = JSONObject()
            .put("request_key", UUID.randomUUID().toString()).put("owner", relative)
            .put("kind", kind).put("payload", payload))
        // Reached only if the request returns without throwing, so a failed submit leaves the form
        // open for another try.
        form = null; editing = null
    }

}
