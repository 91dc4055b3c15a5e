package com.example.nvihelp

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class CareActivity : ComponentActivity() {

    // Shows the booking form while one is being edited, otherwise the request
    // button for requesters, then the nearby area form and the list of bookings.
    @Composable
    private fun Bookings(mine: String, requester: Boolean, nearby: Boolean) {
        if (form == "booking") {
            // Keying on the edited booking's id makes the form drop its remembered fields when
            // switching bookings; a new booking keys on null.
            key(editing?.optString("id")) {
                BookingForm(
                    editing?.optJSONObject("details"),
                    ::locate,
                    { d ->
                        ask(bookingText(d)) {
                            // Saving runs only after the user confirms the summary text built from
                            // the entered details.
                            act { saveBooking(d) }
                        }
                    },
                    {
                        // Cancel clears both, so the next open starts with a blank form.
                        form = null
                        editing = null
                    }
                )
            }
        } else if (requester) {
            Button(
                onClick = {
                    form = "booking"
                    editing = null
                    ensurePermissions {}
                },
                modifier = Modifier.fillMaxWidth().height(58.dp)
            ) {
                Text("Nova rezervacija")
            }
        }
        if (nearby) {
            AreaForm()
        }
        // A missing bookings array shows no cards.
        data.optJSONArray("bookings")?.objects().orEmpty().forEach { b ->
            val state = b.optString("state")
            val owner = b.optString("owner") == mine
            val helper = b.optString("helper") == mine
            CareCard(bookingStatus(state) + " · " + b.optString("owner_name")) {
                Text(bookingText(b))
                // Editing is offered only to the booking's owner or helper.
                if (owner || helper) {
                    TextButton(onClick = {
                        editing = b
                        form = "booking"
                    }) {
                        Text("Uredi")
                    }
                }
            }
        }
    }
}
