package com.example.stubs

import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class StubHelpServerTest {
    private val server = StubHelpServer().start()

    @After fun stop() = server.stop()

    // Returns the HTTP status and the reply, the way the app sends it (bearer token, JSON body).
    private fun send(method: String, path: String, token: String? = null, body: JSONObject? = null): Pair<Int, JSONObject> {
        val connection = URL(server.url + path).openConnection() as HttpsURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        body?.let { connection.doOutput = true; connection.outputStream.use { out -> out.write(it.toString().toByteArray()) } }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.reader().readText())
    }

    private fun login(username: String) =
        send("POST", "/v1/login", body = JSONObject().put("username", username).put("password", "pass123")).second.getString("token")

    private fun fix(lat: Double) = JSONObject().put("available", true).put("lat", lat).put("lon", 121.4737)
        .put("accuracy", 10).put("location_age_ms", 1000)

    @Test
    fun nearbyCallNeedsArrivalBeforeComplete() {
        val requester = login("requester")
        val helper = login("nearby")
        send("POST", "/v1/heartbeat", helper, fix(31.2304))
        send("PUT", "/v1/preferences", requester, JSONObject().put("category", "nearby").put("radius", 1000))
        val id = send("POST", "/v1/calls", requester, fix(31.2310).put("request_key", "k1")).second.getString("id")
        val offer = send("GET", "/v1/state", helper).second.getJSONArray("offers").getJSONObject(0)
        assertEquals(id, offer.getString("id"))
        val accepted = send("POST", "/v1/calls/$id/accept", helper, JSONObject().put("category", "nearby")).second
        assertEquals("connected en_route", accepted.getString("state") + " " + accepted.getString("progress"))
        assertEquals(409 to "arrival_required", send("POST", "/v1/calls/$id/complete", helper).let { it.first to it.second.getString("detail") })
        assertEquals("arrived", send("POST", "/v1/calls/$id/arrived", helper).second.getString("progress"))
        // The requester sees the helper's position on the nearby call.
        assertEquals("wgs84", send("GET", "/v1/state", requester).second.getJSONObject("call").getString("coordinate_system"))
        send("POST", "/v1/calls/$id/complete", requester)
        val ended = send("GET", "/v1/state", requester).second.getJSONObject("call")
        assertEquals("ended completed", ended.getString("state") + " " + ended.getString("reason"))
    }

    @Test
    fun requestChecksTheExpectedSelection() {
        val requester = login("requester")
        val request = JSONObject().put("request_key", "k2").put("expected_family_all", false)
        val changed = send("POST", "/v1/calls", requester, JSONObject(request.toString()).put("expected_categories", JSONArray(listOf("remote"))))
        assertEquals(409 to "help_selection_changed", changed.first to changed.second.getString("detail"))
        // The stored selection (family, no contact chosen) passes the check and meets the next one.
        val same = send("POST", "/v1/calls", requester, request.put("expected_categories", JSONArray(listOf("family"))))
        assertEquals("select_family_contact", same.second.getString("detail"))
    }
}
