// Stand-in for the app's help server (HTTPS JSON API under /v1 and /health), which cannot be had here:
// it keeps accounts, tokens, preferences, contacts, positions, calls and offers in memory and answers
// from the requests it gets. Paths under /v1/care/ go to StubCareApi.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Routes every HTTPS request through one handler that turns StubError, bad JSON and other
 * exceptions into a JSON detail reply, and holds one lock while routing, so state changes one
 * request at a time. Login maps a random token to a seed account; routes after it need that token,
 * and all but the care routes first end calls whose 60-second ring or connected time limit ran
 * out. A call is built from the requester's stored preferences, inviting each available helper not
 * connected elsewhere under the categories it qualifies for; accept, reject, end and arrival move
 * it from ringing to connected or ended.
 */
class StubUser(
    val id: String, val username: String, val password: String, val name: String,
    val requester: Boolean, val phone: String,
    var remote: Boolean, var nearby: Boolean, var helperRadius: Int,
    // For a requester: ids of its family contacts; for a helper: ids of requesters it is family of.
    val family: MutableList<String>,
    var lat: Double? = null, var lon: Double? = null, var accuracy: Double? = null,
    var positionAt: Long = 0,
    var available: Boolean = false,
)

/** Thrown by any handler: the reply is [status] with {"detail": code}. */
class StubError(val status: Int, val code: String) : Exception(code)

class StubHelpServer(seed: File = defaultSeed()) {
    val lock = Any()
    val users: List<StubUser>
    private val preferences = HashMap<String, Preferences>()
    private val tokens = HashMap<String, String>()
    private val calls = LinkedHashMap<String, Call>()
    // Signs the RTC credentials; a new key each run, as nothing outside this process checks them.
    private val rtcKey = ByteArray(32).also(SecureRandom()::nextBytes)
    private val care by lazy { StubCareApi(this) }
    private var http: HttpsServer? = null
    private var executor: ExecutorService? = null

    private class Preferences(
        var categories: List<String> = listOf("family"), var familyAll: Boolean = false,
        var contact: String = "", var radius: Int = 1000, var callSeconds: Int = 300,
    )

    private class Call(
        val id: String, val requester: StubUser, val categories: List<String>, var category: String,
        var limitSeconds: Int, val navigation: JSONObject?, val reason: String, val createdAt: Long,
    ) {
        var state = "ringing"
        var endReason: String? = null
        var helper: StubUser? = null
        var connectedAt = 0L
        var progress = "en_route"
        // Helper id → the categories this call is offered to it under.
        val invited = LinkedHashMap<String, List<String>>()
        var mapPosition: JSONObject? = null
        var mapAt = 0L
    }

    init {
        val accounts = JSONObject(seed.readText()).getJSONArray("accounts")
        users = List(accounts.length()) { index ->
            accounts.getJSONObject(index).run {
                StubUser(
                    getString("id"), getString("username"), getString("password"), getString("name"),
                    getBoolean("requester"), getString("phone"),
                    optBoolean("remote"), optBoolean("nearby"), optInt("helper_radius", 500),
                    strings(optJSONArray("family")).toMutableList(),
                )
            }
        }
        // The seed lists family on the requester; the helper side is derived from it.
        users.filter { it.requester }.forEach { r -> r.family.forEach { user(it)?.family?.add(r.id) } }
    }

    val url: String get() = "https://localhost:${http!!.address.port}"

    fun user(id: String): StubUser? = users.firstOrNull { it.id == id }

    fun start(port: Int = 0): StubHelpServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        File(System.getProperty("nvihelp.stub.keystore") ?: error("nvihelp.stub.keystore is not set"))
            .inputStream().use { keyStore.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/", ::serve)
            executor = this@StubHelpServer.executor
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
    }

    private fun serve(exchange: HttpExchange) {
        val started = System.nanoTime()
        val (status, reply) = try {
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            200 to synchronized(lock) {
                route(exchange.requestMethod, exchange.requestURI.path, token, body, System.currentTimeMillis())
            }.toString()
        } catch (error: StubError) {
            error.status to JSONObject().put("detail", error.code).toString()
        } catch (error: JSONException) {
            400 to JSONObject().put("detail", "invalid_request").toString()
        } catch (error: Exception) {
            error.printStackTrace()
            500 to JSONObject().put("detail", "server_error").toString()
        }
        try {
            val bytes = reply.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            // The app matches the echoed request id and reads the nvi Server-Timing entry.
            exchange.requestHeaders.getFirst("X-NVI-Request-ID")?.let { exchange.responseHeaders.add("X-NVI-Request-ID", it) }
            exchange.responseHeaders.add("Server-Timing", String.format(Locale.ROOT, "nvi;dur=%.1f", (System.nanoTime() - started) / 1e6))
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, token: String?, body: JSONObject, now: Long): Any {
        if (method == "GET" && path == "/health") return alive()
        if (method == "POST" && path == "/v1/connection-check") return alive().put("nonce", body.optString("nonce"))
        if (method == "POST" && path == "/v1/login") {
            val user = users.firstOrNull { it.username == body.optString("username") && it.password == body.optString("password") }
                ?: throw StubError(401, "invalid_login")
            return JSONObject().put("token", newId().also { tokens[it] = user.id })
        }
        val user = tokens[token]?.let(::user) ?: throw StubError(401, "login_required")
        if (path.startsWith("/v1/care/")) return care.handle(method, path, user, body) ?: throw StubError(404, "not_found")
        expire(now)
        val parts = path.removePrefix("/v1/").split("/")
        return when {
            method == "POST" && path == "/v1/logout" -> {
                tokens.remove(token)
                user.available = false
                JSONObject()
            }
            method == "POST" && path == "/v1/heartbeat" -> {
                user.available = body.optBoolean("available")
                position(user, body, now)
                state(user, now)
            }
            method == "GET" && path == "/v1/state" -> state(user, now)
            method == "PUT" && path == "/v1/preferences" -> {
                updatePreferences(user, body)
                state(user, now)
            }
            method == "PUT" && path == "/v1/capabilities" -> {
                val radius = if (body.has("helper_radius")) ranged(body, "helper_radius", 50..5000) else user.helperRadius
                if (body.has("remote")) user.remote = body.getBoolean("remote")
                if (body.has("nearby")) user.nearby = body.getBoolean("nearby")
                user.helperRadius = radius
                state(user, now)
            }
            method == "POST" && path == "/v1/contacts" -> {
                val other = users.firstOrNull { it.phone == body.optString("phone").trim() }
                    ?.takeIf { it.requester != user.requester && it.id !in user.family }
                    ?: throw StubError(404, "contact_not_found")
                user.family += other.id
                other.family += user.id
                state(user, now)
            }
            method == "DELETE" && parts.size == 2 && parts[0] == "contacts" -> {
                if (!user.family.remove(parts[1])) throw StubError(404, "contact_not_found")
                this.user(parts[1])?.family?.remove(user.id)
                preferences(user).takeIf { it.contact == parts[1] }?.contact = ""
                state(user, now)
            }
            method == "POST" && path == "/v1/calls" -> callJson(request(user, body, now), user, now)
            method == "POST" && parts.size == 3 && parts[0] == "calls" ->
                callAction(user, calls[parts[1]] ?: throw StubError(404, "offer_expired"), parts[2], body, now)
            else -> throw StubError(404, "not_found")
        }
    }

    private fun alive() = JSONObject().put("service", "nvi-help").put("status", "ok")

    // Ends the calls whose ring timed out or whose connected time reached the call's limit.
    private fun expire(now: Long) = calls.values.forEach { call ->
        if (call.state == "ringing" && now - call.createdAt > RING_MS) end(call, "no_answer")
        if (call.state == "connected" && now - call.connectedAt > call.limitSeconds * 1000L) end(call, "time_limit")
    }

    private fun end(call: Call, reason: String) {
        call.state = "ended"
        call.endReason = reason
        call.invited.clear()
    }

    private fun position(user: StubUser, body: JSONObject, now: Long) {
        if (listOf("lat", "lon", "accuracy", "location_age_ms").any { body.opt(it) !is Number }) return
        user.lat = body.getDouble("lat")
        user.lon = body.getDouble("lon")
        user.accuracy = body.getDouble("accuracy")
        user.positionAt = now - body.getLong("location_age_ms")
    }

    private fun fresh(user: StubUser, now: Long) = user.lat != null && now - user.positionAt in 0..30_000

    private fun preferences(user: StubUser) = preferences.getOrPut(user.id) { Preferences() }

    private fun updatePreferences(user: StubUser, body: JSONObject) {
        val stored = preferences(user)
        // A categories array is the multi-help form, which calls all family contacts (family_all);
        // a single category keeps the one chosen contact.
        val categories = body.optJSONArray("categories")?.let { categories(strings(it)) }
            ?: body.optString("category").takeIf { it.isNotEmpty() }?.let { categories(listOf(it)) }
        val contact = if (body.has("contact")) body.optString("contact").takeUnless { body.isNull("contact") }.orEmpty() else stored.contact
        if (contact.isNotEmpty() && contact !in user.family) throw StubError(404, "contact_not_found")
        val radius = if (body.has("radius")) ranged(body, "radius", 50..5000) else stored.radius
        val seconds = if (body.has("call_seconds")) ranged(body, "call_seconds", 60..3600) else stored.callSeconds
        categories?.let {
            stored.categories = it
            stored.familyAll = body.has("categories") && body.optBoolean("family_all", true)
        }
        stored.contact = contact
        stored.radius = radius
        stored.callSeconds = seconds
    }

    private fun categories(values: List<String>): List<String> {
        if (values.size !in 1..3 || values.any { it !in ORDER } || values.toSet().size != values.size) {
            throw StubError(400, "select_help_category")
        }
        return ORDER.filter { it in values }
    }

    private fun ranged(body: JSONObject, key: String, range: IntRange) =
        body.optInt(key, Int.MIN_VALUE).takeIf { it in range } ?: throw StubError(400, "invalid_$key")

    private fun request(user: StubUser, body: JSONObject, now: Long): Call {
        if (!user.requester) throw StubError(403, "requester_required")
        if (calls.values.any { it.requester == user && it.state != "ended" }) throw StubError(409, "already_in_call")
        val stored = preferences(user)
        val contacts = if (stored.familyAll && "family" in stored.categories) user.family.sorted() else emptyList()
        if (body.has("expected_categories") && (
                strings(body.optJSONArray("expected_categories")) != stored.categories ||
                    body.optBoolean("expected_family_all") != stored.familyAll ||
                    strings(body.optJSONArray("expected_family_contacts")).sorted() != contacts)
        ) throw StubError(409, "help_selection_changed")
        // Only a lone family selection without family_all has a chosen contact.
        val single = !stored.familyAll && stored.categories == listOf("family")
        if (single && stored.contact !in user.family) {
            throw StubError(400, "select_family_contact")
        }
        if ("nearby" in stored.categories && !fresh(user, now)) throw StubError(409, "fresh_location_required")
        val invited = users.filter { helper ->
            !helper.requester && helper.available &&
                calls.values.none { it.helper == helper && it.state == "connected" }
        }.associate { helper ->
            helper.id to stored.categories.filter { category ->
                when (category) {
                    "family" -> helper.id in user.family && (stored.familyAll || helper.id == stored.contact)
                    "remote" -> helper.remote
                    else -> helper.nearby && fresh(user, now) && fresh(helper, now) &&
                        distance(user, helper) <= minOf(stored.radius, helper.helperRadius)
                }
            }
        }.filterValues { it.isNotEmpty() }
        if (invited.isEmpty()) throw StubError(409, "no_available_helper")
        val navigation = body.optJSONObject("navigation")
        val call = Call(
            newId(), user, stored.categories, stored.categories.first(), stored.callSeconds, navigation,
            navigation?.optString("reason").orEmpty(), now,
        )
        call.invited += invited
        mapPosition(call, body.optJSONObject("map_position"), now)
        calls[call.id] = call
        return call
    }

    private fun mapPosition(call: Call, value: JSONObject?, now: Long) {
        if (value == null || listOf("lat", "lon", "accuracy", "age_ms").any { value.opt(it) !is Number }) return
        call.mapPosition = value
        call.mapAt = now - value.getLong("age_ms")
    }

    private fun callAction(user: StubUser, call: Call, action: String, body: JSONObject, now: Long): JSONObject {
        val party = user == call.requester || user == call.helper
        when (action) {
            "accept" -> {
                if (call.state != "ringing") throw StubError(409, "offer_expired")
                val offered = call.invited[user.id] ?: throw StubError(403, "not_invited")
                if (!user.available || calls.values.any { it.helper == user && it.state == "connected" }) {
                    throw StubError(409, "helper_unavailable")
                }
                val category = body.optString("category").ifEmpty { offered.first() }
                if (category !in offered) throw StubError(409, "category_not_offered")
                call.state = "connected"
                call.helper = user
                call.category = category
                call.connectedAt = now
                call.limitSeconds = minOf(call.limitSeconds, preferences(user).callSeconds)
                call.invited.clear()
            }
            "reject" -> {
                if (call.state != "ringing") throw StubError(409, "offer_expired")
                call.invited.remove(user.id) ?: throw StubError(403, "not_invited")
                if (call.invited.isEmpty()) end(call, "rejected")
            }
            "end" -> {
                if (!party) throw StubError(403, "not_invited")
                if (call.state != "ended") end(call, body.optString("reason").takeIf { it == "connection_lost" } ?: "cancelled")
            }
            "position" -> {
                if (user != call.requester || call.state == "ended") throw StubError(409, "state_conflict_retry")
                position(user, body, now)
                mapPosition(call, body.optJSONObject("map_position"), now)
            }
            "arrived", "complete", "credentials" -> {
                if (!party || call.state != "connected") throw StubError(409, "state_conflict_retry")
                if (action == "credentials") return credentials(call, user)
                if (call.category != "nearby" || action == "arrived" && user != call.helper) {
                    throw StubError(409, "state_conflict_retry")
                }
                if (action == "arrived") call.progress = "arrived"
                else if (call.progress != "arrived") throw StubError(409, "arrival_required")
                else {
                    call.progress = "completed"
                    end(call, "completed")
                }
            }
            else -> throw StubError(404, "not_found")
        }
        return callJson(call, user, now)
    }

    // What entering the call's TRTC room takes: the room is the call, the signature binds user and room.
    private fun credentials(call: Call, user: StubUser): JSONObject {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(rtcKey, "HmacSHA256")) }
        val signature = mac.doFinal("$SDK_APP_ID\n${user.id}\n${call.id}".toByteArray())
        return JSONObject().put("sdk_app_id", SDK_APP_ID).put("room_id", call.id).put("user_id", user.id)
            .put("user_sig", Base64.getUrlEncoder().withoutPadding().encodeToString(signature))
    }

    private fun state(user: StubUser, now: Long): JSONObject {
        val stored = preferences(user)
        val call = calls.values.lastOrNull { it.requester == user || it.helper == user }
        return JSONObject()
            .put("user", JSONObject().put("id", user.id).put("username", user.username).put("name", user.name)
                .put("phone", user.phone).put("requester", user.requester).put("remote", user.remote)
                .put("nearby", user.nearby).put("helper_radius", user.helperRadius).put("available", user.available))
            .put("preferences", JSONObject().put("category", stored.categories.first())
                .put("categories", JSONArray(stored.categories)).put("family_all", stored.familyAll)
                .put("contact", stored.contact).put("radius", stored.radius).put("call_seconds", stored.callSeconds))
            .put("contacts", JSONArray(user.family.mapNotNull(this::user).map {
                JSONObject().put("id", it.id).put("name", it.name).put("phone", it.phone)
            }))
            .put("offers", JSONArray(calls.values.filter { it.state == "ringing" && user.id in it.invited }.map { offer(it, user, now) }))
            .put("call", call?.let { callJson(it, user, now) })
            .put("features", JSONObject().put("multi_category_help", true))
    }

    private fun offer(call: Call, helper: StubUser, now: Long): JSONObject {
        val offered = call.invited.getValue(helper.id)
        val requester = call.requester
        return JSONObject().put("id", call.id).put("state", "ringing")
            .put("requester_id", requester.id).put("requester_name", requester.name)
            .put("category", offered.first()).put("eligible_categories", JSONArray(offered))
            .put("expires_epoch_ms", call.createdAt + RING_MS)
            .put("navigation_summary", call.navigation?.let {
                JSONObject().put("destination_name", it.optJSONObject("destination")?.optString("name"))
                    .put("reason", call.reason)
            })
            .apply { if (requester.lat != null) fix(this, requester, now) }
    }

    private fun callJson(call: Call, viewer: StubUser, now: Long): JSONObject {
        val nearby = call.category == "nearby"
        // Nearby calls carry the other side's position; other calls show the requester's to the helper.
        val other = (if (viewer == call.requester) call.helper else call.requester)
            ?.takeIf { it.lat != null && (nearby || it == call.requester) }
        return JSONObject().put("id", call.id).put("state", call.state).put("reason", call.endReason)
            .put("requester_id", call.requester.id).put("requester_name", call.requester.name)
            .put("helper_id", call.helper?.id).put("helper_name", call.helper?.name)
            .put("category", call.category).put("categories", JSONArray(call.categories))
            .put("duration_seconds", call.limitSeconds).put("progress", call.progress.takeIf { nearby })
            .put("navigation", call.navigation)
            .put("navigation_position", call.mapPosition?.let {
                JSONObject().put("lat", it.getDouble("lat")).put("lon", it.getDouble("lon"))
                    .put("accuracy", it.getDouble("accuracy")).put("location_age_ms", now - call.mapAt)
            })
            .apply {
                if (other != null) fix(this, other, now)
                if (other != null && nearby) put("coordinate_system", "wgs84")
            }
    }

    private fun fix(target: JSONObject, user: StubUser, now: Long) {
        target.put("lat", user.lat).put("lon", user.lon).put("accuracy", user.accuracy)
            .put("location_age_ms", now - user.positionAt)
    }

    private fun distance(a: StubUser, b: StubUser) = StubCareApi.metres(a.lat!!, a.lon!!, b.lat!!, b.lon!!)

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private val ORDER = listOf("family", "remote", "nearby")
        private const val RING_MS = 60_000L
        private const val SDK_APP_ID = 1400000001

        fun defaultSeed() = File(System.getProperty("nvihelp.stub.seed") ?: "stubs/seed-accounts.json")

        private fun strings(array: JSONArray?) = array?.let { List(it.length(), it::optString) }.orEmpty()

        // 32 hex digits, the shape the app expects of call ids.
        private fun newId() = UUID.randomUUID().toString().replace("-", "")

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubHelpServer().start(args.firstOrNull()?.toInt() ?: 8443)
            println(server.url)
            Thread.currentThread().join()
        }
    }
}
