package com.example.stubs

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class StubCareApiTest {

    @Test
    fun bookingFollowsStateMachineAndRevision() {
        val server = StubHelpServer()
        val api = StubCareApi(server)
        val owner = server.users.first { it.username == "requester" }
        val helper = server.users.first { it.username == "nearby" }
        val remote = server.users.first { it.username == "remote" }
        fun details(place: String) = JSONObject().put("starts", System.currentTimeMillis() / 1000.0 + 7200)
            .put("minutes", 60).put("place", place).put("lat", 39.9).put("lon", 116.4).put("system", "WGS84")
        fun booking(user: StubUser) = (api.handle("GET", "/v1/care/state", user, JSONObject()) as JSONObject)
            .getJSONArray("bookings").getJSONObject(0)
        fun code(user: StubUser, action: String, body: JSONObject) = try {
            api.handle("POST", "/v1/care/reservations/${booking(owner).getString("id")}/$action", user, body); "ok"
        } catch (e: StubError) { e.code }
        fun act(user: StubUser, action: String, revision: Int) = code(user, action, JSONObject().put("revision", revision))

        api.handle("POST", "/v1/care/reservations", owner, JSONObject().put("details", details("东门")))
        assertEquals("open", booking(helper).getString("state"))
        assertEquals("nearby_helper_required", act(remote, "accept", 1))
        assertEquals("ok", act(helper, "accept", 1))
        assertEquals("reservation_unavailable", act(helper, "accept", 2))
        // The owner's edit waits for the helper; departing waits for it too.
        assertEquals("ok", code(owner, "change", JSONObject().put("revision", 2).put("details", details("西门"))))
        assertEquals("revision_changed", act(helper, "depart", 2))
        assertEquals("invalid_transition", act(helper, "depart", 3))
        assertEquals("forbidden", act(owner, "confirm_change", 3))
        assertEquals("ok", act(helper, "confirm_change", 3))
        assertEquals("西门", booking(owner).getJSONObject("details").getString("place"))
        assertEquals("invalid_transition", act(owner, "complete", 4))
        assertEquals("ok", act(helper, "depart", 4))
        assertEquals("ok", act(helper, "arrive", 5))
        assertEquals("ok", act(owner, "complete", 6))
        assertEquals("invalid_transition", act(owner, "cancel", 7))
        assertEquals("completed", booking(helper).getString("state"))
    }
}
