// Stands in for the help server's care API (/v1/care/…): trips shared with family, help bookings,
// a nearby helper's service area, family proposals and the events these changes make for the other
// side. Everything is kept in memory per StubHelpServer and answered from the requests it got.
package com.example.stubs

import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StubCareApi(private val server: StubHelpServer) {

    private class Store {
        val trips = linkedMapOf<String, JSONObject>()
        val bookings = linkedMapOf<String, JSONObject>()
        val proposals = linkedMapOf<String, JSONObject>()
        val events = linkedMapOf<String, JSONObject>() // not yet acknowledged
        val areas = mutableMapOf<String, JSONObject>()
        val favorites = mutableMapOf<String, JSONArray>()
        val fixedAt = mutableMapOf<String, Long>() // trip id → ms when its last position was taken
        val stale = mutableSetOf<String>() // trips whose family was told the position stopped
        val reminded = mutableSetOf<String>() // "booking:30", "booking:10"
        var next = 0
    }

    private val store = Store()

    fun handle(method: String, path: String, user: StubUser, body: JSONObject): Any? = synchronized(server.lock) {
        val p = path.substringBefore('?').removePrefix("/v1/care/").trimEnd('/').split('/')
        val id = p.getOrElse(1) { "" }
        when (method + " " + p.mapIndexed { i, s -> if (i == 1) "*" else s }.joinToString("/")) {
            "GET state" -> state(user)
            "PUT favorites" -> {
                store.favorites[user.id] = JSONArray((body.optJSONArray("items") ?: JSONArray()).toString())
                JSONObject().put("ok", true)
            }
            "POST trips" -> startTrip(user, body)
            "PUT trips/*" -> updateTrip(user, id, body)
            "POST trips/*/end" -> endTrip(user, id, body.optString("state", "ended"))
            "POST reservations" -> createBooking(user, body.optJSONObject("details") ?: JSONObject())
            "POST reservations/*/change" -> changeBooking(user, booking(id), body)
            "PUT area" -> saveArea(user, body)
            "POST proposals" -> propose(user, body)
            "POST proposals/*" -> decide(user, id, body.optString("action"))
            "POST events/*/ack" -> {
                if (store.events[id]?.getString("user") != user.id) throw StubError(404, "not_found")
                store.events.remove(id)
                JSONObject().put("ok", true)
            }
            else -> if (method == "POST" && p.size == 3 && p[0] == "reservations") bookingAction(user, booking(id), p[2], body.optInt("revision", -1)) else null
        }
    }

    private fun state(user: StubUser): JSONObject {
        sweep()
        val now = System.currentTimeMillis()
        val mine = { o: JSONObject -> o.getString("owner") == user.id }
        // A helper's relatives are the requesters it is family of; ready once the requester lists it too.
        val relatives = if (user.requester) emptyList() else user.family.mapNotNull { server.user(it) }.map { r ->
            JSONObject().put("id", r.id).put("requester_name", r.name)
                .put("area_count", store.favorites[r.id]?.length() ?: 0).put("ready", user.id in r.family)
        }
        val contacts = if (!user.requester) emptyList() else user.family.mapNotNull { server.user(it) }.map { f ->
            JSONObject().put("id", f.id).put("name", f.name).put("phone", f.phone)
        }
        val trips = store.trips.values.filter { mine(it) || user.id in ids(it.getJSONArray("family")) }.map { t ->
            copy(t).also { out ->
                // The age is given as of this reply.
                store.fixedAt[t.getString("id")]?.let { out.getJSONObject("position").put("age_ms", now - it) }
            }
        }
        return JSONObject()
            .put("user", JSONObject().put("id", user.id).put("name", user.name).put("phone", user.phone)
                .put("requester", user.requester).put("nearby", user.nearby).put("remote", user.remote))
            .put("contacts", JSONArray(contacts))
            .put("relatives", JSONArray(relatives))
            .put("trips", JSONArray(trips))
            .put("bookings", JSONArray(store.bookings.values.filter { visible(user, it) }.map(::copy)))
            .put("area", store.areas[user.id]?.let(::copy))
            .put("proposals", JSONArray(store.proposals.values.filter { mine(it) || it.getString("sender") == user.id }.map(::copy)))
            .put("events", JSONArray(store.events.values.filter { it.getString("user") == user.id }.map(::copy)))
    }

    // Reminders the service promises: 30 and 10 minutes before a booked help, and a shared position
    // not updated for 120 s (its recovery is told in updateTrip).
    private fun sweep() {
        val now = System.currentTimeMillis()
        for (b in store.bookings.values) {
            if (b.getString("state") !in setOf("accepted", "en_route")) continue
            val left = b.getJSONObject("details").getDouble("starts") - now / 1000.0
            val mark = listOf(10, 30).firstOrNull { left in 0.0..it * 60.0 } ?: continue
            if (store.reminded.add(b.getString("id") + ":" + mark)) listOf(b.getString("owner"), b.getString("helper")).forEach {
                event(it, "预约将在 $mark 分钟内开始：${b.getJSONObject("details").optString("place")}")
            }
        }
        for (t in store.trips.values) {
            val id = t.getString("id")
            val since = store.fixedAt[id] ?: (t.getDouble("started") * 1000).toLong()
            if (t.getString("state") == "active" && now - since > 120_000 && store.stale.add(id)) {
                ids(t.getJSONArray("family")).forEach { event(it, "${t.getString("name")}的位置已 120 秒未更新") }
            }
        }
    }

    private fun startTrip(user: StubUser, body: JSONObject): JSONObject {
        if (!user.requester) throw StubError(403, "requester_required")
        if (store.trips.values.any { it.getString("owner") == user.id && it.getString("state") == "active" }) {
            throw StubError(409, "trip_already_active")
        }
        val family = (body.optJSONArray("family")?.let(::ids) ?: listOf(body.optString("relativeId"))).filter { it.isNotBlank() }.distinct()
        if (family.isEmpty()) throw StubError(400, "select_family_contact")
        if (family.any { it !in user.family }) throw StubError(403, "not_a_family_contact")
        val id = "t" + ++store.next
        val trip = JSONObject().put("id", id).put("owner", user.id).put("name", user.name)
            .put("destination", body.optJSONObject("customDestination")?.optString("name").orEmpty().ifBlank { "行程" })
            .put("state", "active").put("navigation", "paused")
            .put("family", JSONArray(family)).put("family_names", JSONArray(family.map { server.user(it)?.name.orEmpty() }))
            .put("route", JSONArray()).put("started", System.currentTimeMillis() / 1000.0)
        store.trips[id] = trip
        family.forEach { event(it, "${user.name}开始向您分享行程：${trip.getString("destination")}") }
        return copy(trip).put("qr", JSONObject().put("payload", "nvihelp-trip:$id:" + UUID.randomUUID()))
    }

    private fun updateTrip(user: StubUser, id: String, body: JSONObject): JSONObject {
        val t = store.trips[id] ?: throw StubError(404, "not_found")
        if (t.getString("owner") != user.id) throw StubError(403, "forbidden")
        if (t.getString("state") != "active") throw StubError(409, "trip_ended")
        t.put("destination", body.optString("destination").ifBlank { t.getString("destination") })
            .put("navigation", body.optString("navigation", t.getString("navigation")))
            .put("route", body.optJSONArray("route") ?: JSONArray())
        body.optJSONObject("position")?.let { position ->
            t.put("position", position)
            store.fixedAt[id] = System.currentTimeMillis() - position.optLong("age_ms")
            if (store.stale.remove(id)) ids(t.getJSONArray("family")).forEach { event(it, "${user.name}的位置已恢复更新") }
        }
        return copy(t)
    }

    // Ending twice answers the trip as it is, so a queued end that is sent again still goes through.
    private fun endTrip(user: StubUser, id: String, state: String): JSONObject {
        val t = store.trips[id] ?: throw StubError(404, "not_found")
        if (t.getString("owner") != user.id) throw StubError(403, "forbidden")
        if (t.getString("state") == "active") {
            t.put("state", if (state == "cancelled") "cancelled" else "ended")
            val text = if (state == "cancelled") "取消了行程分享" else "已结束行程分享"
            ids(t.getJSONArray("family")).forEach { event(it, "${user.name}$text：${t.getString("destination")}") }
        }
        return copy(t)
    }

    private fun booking(id: String) = store.bookings[id] ?: throw StubError(404, "not_found")

    private fun createBooking(user: StubUser, details: JSONObject): JSONObject {
        if (!user.requester) throw StubError(403, "requester_required")
        val d = details(details)
        if (overlaps(user.id, null, d)) throw StubError(409, "reservation_overlap")
        val id = "b" + ++store.next
        val b = JSONObject().put("id", id).put("owner", user.id).put("owner_name", user.name)
            .put("state", "open").put("revision", 1).put("details", d)
        store.bookings[id] = b
        server.users.filter { it.nearby && it.id != user.id && inArea(it, d) }.forEach {
            event(it.id, "附近有新的帮助预约：${d.optString("place")}")
        }
        return copy(b)
    }

    // Without a helper the owner's edit applies at once; otherwise it waits for the other side.
    private fun changeBooking(user: StubUser, b: JSONObject, body: JSONObject): JSONObject {
        val owner = b.getString("owner")
        val helper = b.optString("helper")
        if (user.id != owner && user.id != helper) throw StubError(403, "forbidden")
        if (body.optInt("revision", -1) != b.getInt("revision")) throw StubError(409, "revision_changed")
        if (b.getString("state") !in setOf("open", "accepted") || b.has("change")) throw StubError(409, "invalid_transition")
        val d = details(body.optJSONObject("details") ?: JSONObject())
        if (overlaps(owner, b.getString("id"), d) || helper.isNotEmpty() && overlaps(helper, b.getString("id"), d)) {
            throw StubError(409, "reservation_overlap")
        }
        if (helper.isEmpty()) {
            b.put("details", d)
        } else {
            if (!inArea(server.user(helper) ?: throw StubError(404, "not_found"), d)) throw StubError(400, "outside_service_area")
            b.put("change", d).put("changed_by", user.id)
            event(if (user.id == owner) helper else owner, "${user.name}提出了新的预约安排，请确认：${d.optString("place")}")
        }
        b.put("revision", b.getInt("revision") + 1)
        return copy(b)
    }

    private fun bookingAction(user: StubUser, b: JSONObject, action: String, revision: Int): JSONObject {
        val owner = b.getString("owner")
        val helper = b.optString("helper")
        val state = b.getString("state")
        val change = b.optJSONObject("change")
        val d = b.getJSONObject("details")
        if (action == "accept") {
            if (!user.nearby) throw StubError(403, "nearby_helper_required")
            if (state != "open" || d.getDouble("starts") <= System.currentTimeMillis() / 1000.0) throw StubError(409, "reservation_unavailable")
        }
        val allowed = when (action) {
            "accept" -> user.id != owner
            "depart", "arrive" -> user.id == helper
            "complete" -> user.id == owner
            "cancel" -> user.id == owner || user.id == helper
            "confirm_change", "reject_change" -> (user.id == owner || user.id == helper) && user.id != b.optString("changed_by")
            else -> throw StubError(404, "not_found")
        }
        if (!allowed) throw StubError(403, "forbidden")
        if (revision != b.getInt("revision")) throw StubError(409, "revision_changed")
        val next = when (action) {
            "accept" -> "accepted"
            "depart" -> "en_route".takeIf { state == "accepted" && change == null }
            "arrive" -> "arrived".takeIf { state == "en_route" }
            "complete" -> "completed".takeIf { state == "arrived" }
            "cancel" -> "cancelled".takeIf { state in active }
            else -> state.takeIf { change != null }
        } ?: throw StubError(409, "invalid_transition")
        if (action == "accept") {
            if (!inArea(user, d)) throw StubError(400, "outside_service_area")
            if (overlaps(user.id, b.getString("id"), d)) throw StubError(409, "reservation_overlap")
            b.put("helper", user.id).put("helper_name", user.name)
        }
        if (action == "confirm_change") b.put("details", change)
        if (action.endsWith("_change")) { b.remove("change"); b.remove("changed_by") }
        b.put("state", next).put("revision", revision + 1)
        val text = mapOf(
            "accept" to "接受了您的预约", "depart" to "已出发前往会合地点", "arrive" to "已到达会合地点",
            "complete" to "确认本次帮助已完成", "cancel" to "取消了预约",
            "confirm_change" to "确认了新的预约安排", "reject_change" to "拒绝了新的预约安排，原预约仍有效",
        ).getValue(action)
        val other = if (user.id == owner) b.optString("helper") else owner
        if (other.isNotEmpty()) event(other, "${user.name}$text：${b.getJSONObject("details").optString("place")}")
        return copy(b)
    }

    private fun saveArea(user: StubUser, body: JSONObject): JSONObject {
        if (!user.nearby) throw StubError(403, "nearby_helper_required")
        val lat = body.optDouble("lat")
        val lon = body.optDouble("lon")
        val radius = body.optInt("radius")
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || radius !in 50..50000) throw StubError(400, "invalid_area")
        val area = JSONObject().put("enabled", body.optBoolean("enabled")).put("lat", lat).put("lon", lon).put("radius", radius)
        store.areas[user.id] = area
        return copy(area)
    }

    // A request_key already used by the same sender answers the proposal it made.
    private fun propose(user: StubUser, body: JSONObject): JSONObject {
        val key = body.optString("request_key")
        store.proposals.values.firstOrNull { key.isNotEmpty() && it.getString("sender") == user.id && it.optString("request_key") == key }?.let { return copy(it) }
        val owner = server.user(body.optString("owner"))
        if (owner == null || !owner.requester || owner.id !in user.family) throw StubError(403, "not_a_family_contact")
        val kind = body.optString("kind")
        val what = mapOf("favorite" to "常用目的地", "destination" to "下一次目的地", "reservation" to "预约草稿")[kind]
            ?: throw StubError(400, "invalid_proposal")
        val id = "p" + ++store.next
        val p = JSONObject().put("id", id).put("request_key", key).put("owner", owner.id)
            .put("sender", user.id).put("sender_name", user.name).put("title", "${user.name}建议的$what")
            .put("kind", kind).put("payload", body.optJSONObject("payload") ?: JSONObject()).put("state", "pending")
        store.proposals[id] = p
        event(owner.id, "${user.name}提交了$what，请查看并确认")
        return copy(p)
    }

    // An approved reservation draft becomes the requester's booking here, so it is applied at once;
    // favourites and destinations wait for "applied" from the requester's device.
    private fun decide(user: StubUser, id: String, action: String): JSONObject {
        val p = store.proposals[id] ?: throw StubError(404, "not_found")
        if (p.getString("owner") != user.id) throw StubError(403, "forbidden")
        val from = if (action == "applied") "approved" else "pending"
        if (action !in setOf("approve", "reject", "applied") || p.getString("state") != from) throw StubError(409, "invalid_transition")
        val reservation = action == "approve" && p.getString("kind") == "reservation"
        if (reservation) createBooking(user, p.getJSONObject("payload"))
        val state = if (reservation) "applied" else mapOf("approve" to "approved", "reject" to "rejected", "applied" to "applied").getValue(action)
        p.put("state", state)
        val text = mapOf("approved" to "同意了", "rejected" to "拒绝了", "applied" to "已应用")
        event(p.getString("sender"), "${user.name}${text[state]}${p.getString("title")}")
        return copy(p)
    }

    private fun details(d: JSONObject): JSONObject {
        val starts = d.optDouble("starts")
        val minutes = d.optInt("minutes", 60)
        val lat = d.optDouble("lat")
        val lon = d.optDouble("lon")
        if (d.optString("place").isBlank() || lat !in -90.0..90.0 || lon !in -180.0..180.0 || minutes !in 10..480) {
            throw StubError(400, "invalid_reservation")
        }
        val now = System.currentTimeMillis() / 1000.0
        if (starts.isNaN() || starts < now + 60 || starts > now + 90 * 86400) throw StubError(400, "reservation_time_invalid")
        return JSONObject().put("starts", starts).put("minutes", minutes).put("place", d.optString("place").trim())
            .put("lat", lat).put("lon", lon).put("notes", d.optString("notes").take(500))
            .put("task", d.optString("task")).put("system", "WGS84")
    }

    // Any non-final booking the user owns or helps, its pending change included.
    private fun overlaps(userId: String, except: String?, d: JSONObject) = store.bookings.values.any { b ->
        b.getString("id") != except && b.getString("state") in active &&
            (b.getString("owner") == userId || b.optString("helper") == userId) &&
            listOfNotNull(b.getJSONObject("details"), b.optJSONObject("change")).any { o -> clash(o, d) }
    }

    private fun clash(a: JSONObject, b: JSONObject) =
        a.getDouble("starts") < b.getDouble("starts") + b.getInt("minutes") * 60 &&
            b.getDouble("starts") < a.getDouble("starts") + a.getInt("minutes") * 60

    // Without an enabled area a nearby helper is offered every open booking.
    private fun inArea(user: StubUser, d: JSONObject): Boolean {
        val area = store.areas[user.id]?.takeIf { it.optBoolean("enabled") } ?: return true
        return metres(area.getDouble("lat"), area.getDouble("lon"), d.getDouble("lat"), d.getDouble("lon")) <= area.getInt("radius")
    }

    private fun visible(user: StubUser, b: JSONObject) = b.getString("owner") == user.id || b.optString("helper") == user.id ||
        b.getString("state") == "open" && user.nearby && inArea(user, b.getJSONObject("details"))

    private fun event(userId: String, text: String) {
        val id = "e" + ++store.next
        store.events[id] = JSONObject().put("id", id).put("user", userId).put("text", text)
            .put("time", System.currentTimeMillis() / 1000.0)
    }

    companion object {
        private val active = setOf("open", "accepted", "en_route", "arrived")

        private fun ids(a: JSONArray) = List(a.length()) { a.getString(it) }

        // Replies are copies, so nothing outside ever holds the stored objects.
        private fun copy(o: JSONObject) = JSONObject(o.toString())

        fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val r = Math.toRadians(1.0)
            val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lon2 - lon1) * r / 2).pow(2)
            return 2 * 6_371_000 * asin(sqrt(h))
        }
    }
}
