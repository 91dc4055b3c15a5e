package com.example.nvihelp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The Trips composable lists the family contacts who can receive a shared trip, the sharing
// switch for each contact, the start-trip button, and the shared trips that are already listed.
// Members used here but declared elsewhere in this class:
//   val data: JSONObject
//   val busy: Boolean
//   var selectedFamily: Set<String>
//   fun ask(text: String, action: () -> Unit)
//   private fun startTrip()
class CareActivity : ComponentActivity() {

    @Composable
    private fun Trips(mine: String, requester: Boolean) {
        val trips = data.optJSONArray("trips")?.let { objects(it) } ?: emptyList()
        // The sharing card appears only to a requester who owns no trip in state "active". Once
        // their trip starts, the card hides and the trip shows in the list below.
        if (requester && trips.none { it.optString("owner") == mine && it.optString("state") == "active" }) {
            CareCard("本次分享给家属") {
                Text("默认关闭。只共享本次行程，不开启相机或麦克风。")
                val contacts = data.optJSONArray("contacts")?.let { objects(it) } ?: emptyList()
                if (contacts.isEmpty()) Text("请先在求助主页添加家属联系人")
                // getString throws if a contact lacks "id" or "name", unlike the opt calls used
                // elsewhere.
                contacts.forEach { contact ->
                    val id = contact.getString("id")
                    Row {
                        Checkbox(
                            checked = selectedFamily.contains(id),
                            onCheckedChange = {
                                selectedFamily = if (it) selectedFamily + id else selectedFamily - id
                            },
                            modifier = Modifier.semantics { contentDescription = "分享给${contact.getString("name")}" }
                        )
                        Text(contact.getString("name"), modifier = Modifier.padding(top = 12.dp))
                    }
                }
                // Starting needs at least one selected contact and no pending work, and still goes
                // through the ask confirmation first.
                Button(
                    onClick = { ask("开始向所选家属分享当前位置、目的地和实际导航路线？") { startTrip() } },
                    modifier = Modifier.fillMaxWidth().height(58.dp),
                    enabled = !busy && selectedFamily.isNotEmpty()
                ) { Text("开始分享本次行程") }
            }
        }
        // Every listed trip gets a card, whatever its owner or state.
        trips.forEach { trip ->
            CareCard("${trip.optString("name")} · ${trip.optString("destination")}") {
                tripDetails(trip,mine,this@CareActivity)
            }
        }
        // A requester with no trips sees the sharing card instead of this hint.
        if (trips.isEmpty() && !requester) Text("家属主动分享后，行程会显示在这里")
    }
}
