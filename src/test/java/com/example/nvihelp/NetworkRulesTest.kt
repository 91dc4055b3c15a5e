/*
 * Checks the networking rules on their own. These cover HelpEndpointResolver's address checks,
 * discovery fetch, caching and failure backoff; reply parsing; failure-to-text mapping; retry
 * choice for login health checks; DNS family ordering; the per-call timing trace; and the
 * diagnostic record and buffer that keep traces as JSON. Every clock is injected as a lambda, so
 * each cache, throttle and timing window is driven by plain assignments instead of waiting. The
 * addresses come from the IPv4 and IPv6 documentation ranges.
 */
package com.example.nvihelp

import com.example.nvihelp.DiscoveryFailure.*
import com.example.nvihelp.HelpNetworkStage.*
import java.io.IOException
import java.net.*
import java.security.cert.CertificateException
import java.time.*
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.SocketFactory
import javax.net.ssl.*
import okhttp3.*
import okhttp3.Authenticator
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private fun ip(s: String) = InetAddress.getByName(s)
    private val a4 = ip("192.0.2.1"); private val b4 = ip("192.0.2.2")
    private val a6 = ip("2001:db8::1"); private val b6 = ip("2001:db8::2")
    /**
     * The attempt count n fills the third and fourth snapshot positions and zero the fifth; fields
     * after the reuse flag keep their defaults.
     */
    private fun snap(st: HelpNetworkStage, ms: Long, n: Int = 1, stMs: Long = ms, p: String? = null, re: Boolean = false) =
        HelpNetworkSnapshot(st, ms, n, n, 0, stMs, p, re)

    @Test
    fun resolverChecksBasesCachesAndBacksOff() {
        // Every base here must fail checkedBase: plain http, embedded credentials, a query, a
        // fragment, a non-ASCII host, and several malformed forms of the discovery host names.
        for (b in listOf("http://h.example", "https://u:p@h.example", "https://h.example/?q", "https://h.example/#f",
            "https://bücher.example", "https://a.b.pages.dev", "https://x.workers.dev", "https://Foo.pages.dev."))
            assertThrows(b, EndpointProblem::class.java) { HelpEndpointResolver.checkedBase(b) }
        // mono is the monotonic clock the resolver reads, and step advances it on every fetch to
        // model time spent on the request; code, type, body, date and fail shape the next fake
        // reply.
        var mono = 0L; var calls = 0; var step = 0L; var code = 200; var type = "application/json"
        var body = ""; var date: String? = null; var fail: IOException? = null
        // Every resolver fetch passes through this interceptor, so calls counts network lookups,
        // and any path other than /v1/endpoint fails the test.
        val client = OkHttpClient.Builder().addInterceptor { ch ->
            calls++; mono += step
            assertEquals("/v1/endpoint", ch.request().url.encodedPath)
            fail?.let { throw it }
            Response.Builder().request(ch.request()).protocol(Protocol.HTTP_1_1).code(code).message("m")
                .apply { date?.let { header("Date", it) } }.body(body.toResponseBody(type.toMediaType())).build()
        }.build()
        // The wall clock is fixed at 1_000_000_000_000 ms, so expires_at values in doc are seconds
        // counted from 1_000_000_000.
        val r = HelpEndpointResolver(client, { mono }, { 1_000_000_000_000L })
        // The default document has the accepted schema, service and tunnel base, and expires 100 s
        // after the fixed clock.
        fun doc(exp: String = "1000000100", url: String = "https://abc.trycloudflare.com", v: String = "1", s: String = "nvi-help-discovery") =
            """{"schema_version":$v,"service":"$s","api_base_url":"$url","expires_at":$exp}"""
        // A base outside the discovery hosts is trimmed and returned without a fetch.
        assertEquals("https://help.example/api", r.resolve(" https://help.example/api ").toString())
        // A discovery host with a path or a port is rejected without a fetch, as the zero call
        // count below confirms.
        for (b in listOf("https://foo.pages.dev/x", "https://foo.pages.dev:8443"))
            assertThrows(EndpointProblem::class.java) { r.resolve(b) }
        assertEquals(0, calls)
        val conf = "https://foo.pages.dev"
        // Serves one failing reply, checks its failure kind, then moves 4,999 ms on and expects
        // the very same exception object without a new fetch. The next call's extra 1 ms reaches
        // 5,000 ms and fetches again, so failures are held for 5,000 ms.
        fun bad(want: DiscoveryFailure, c: Int = 200, t: String = type, b: String = doc(), d: String? = null, f: IOException? = null): DiscoveryProblem {
            code = c; type = t; body = b; date = d; fail = f; mono += 1
            val e = assertThrows(DiscoveryProblem::class.java) { r.resolve(conf) }
            assertEquals(b, want, e.failure)
            mono += 4_999
            assertSame(e, assertThrows(DiscoveryProblem::class.java) { r.resolve(conf) })
            return e
        }
        // A 503 counts as offline, other error statuses are kept on the problem, and a non-JSON
        // content type is an invalid reply.
        bad(OFFLINE, c = 503)
        assertEquals(404, bad(HTTP, c = 404).status)
        bad(INVALID_REPLY, t = "text/plain")
        // Formats epoch milliseconds as an HTTP Date header value.
        val fmt = { ms: Long -> DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC)) }
        // A JSON reply is still refused when its Date header cannot be parsed or is 500 s away
        // from the fixed clock.
        for (d in listOf("yesterday", fmt(1_000_000_500_000L))) bad(INVALID_REPLY, t = "application/json", d = d)
        // Invalid bodies: one padded with 4,100 spaces, truncated JSON, the wrong schema or
        // service, base URLs with an extra label, a path, a port or another domain, and expiries
        // that are fractional, quoted, zero, 901 s ahead or only 1 s ahead.
        for (b in listOf(doc() + " ".repeat(4_100), "{", doc(v = "2"), doc(s = "x")) +
            listOf("a.b.trycloudflare.com", "abc.trycloudflare.com/x", "abc.trycloudflare.com:8443", "abc.example.com").map { doc(url = "https://$it") } +
            listOf("1000000100.5", "\"1000000100\"", "0", "1000000901", "1000000001").map { doc(it) }) bad(INVALID_REPLY, b = b)
        // An IOException during the fetch is reported as CONNECTION, with a HelpTransportProblem
        // as its cause.
        assertTrue(bad(CONNECTION, f = IOException("reset")).cause is HelpTransportProblem)
        val n = calls
        // From here each fetch advances mono by 200 ms, and the expiry 3 s ahead is accepted where
        // 1 s was not.
        fail = null; body = doc("1000000003"); date = null; step = 200; mono += 1
        val ok = "https://abc.trycloudflare.com/".toHttpUrl()
        assertEquals(ok, r.resolve(conf))
        // With a 3 s expiry and 200 ms spent fetching, the cached base lasts until 1,800 ms after
        // the fetch returns: it is still served at until - 1 and refetched at until.
        val until = mono + 1_800
        mono = until - 1
        // The trailing-slash form names the same discovery base and shares its cache entry.
        assertEquals(ok, r.resolve("https://foo.pages.dev/"))
        // Invalidating with a base other than the cached one leaves the cache intact, so only one
        // fetch has happened since n.
        r.invalidate(conf, "https://xyz.trycloudflare.com/".toHttpUrl())
        assertEquals(ok, r.resolve(conf))
        assertEquals(n + 1, calls)
        // This time the expiry is 100 s ahead and the Date header matches the clock, yet the cache
        // lasts only 60,000 ms after the fetch: it is still cached at 59,999 and refetched at
        // 60,000.
        mono = until; body = doc(); date = fmt(1_000_000_000_000L)
        r.resolve(conf); val t = mono
        mono = t + 59_999; r.resolve(conf); assertEquals(n + 2, calls)
        mono = t + 60_000; r.resolve(conf); assertEquals(n + 3, calls)
        // Invalidating with the base that is actually cached, under the slash form of the address,
        // forces an immediate fetch.
        r.invalidate("https://foo.pages.dev/", ok); r.resolve(conf); assertEquals(n + 4, calls)
    }

    @Test
    fun parseReplyOnlyAcceptsJson() {
        // A 204 with a blank body gives an empty object; errors without JSON and a 200 carrying
        // HTML become UnexpectedReply with their status.
        assertEquals("{}", parseReply(204, " ").toString())
        assertEquals(1, parseReply(201, """{"a":1}""").getInt("a"))
        for ((s, b) in listOf(500 to "", 200 to "<html>", 404 to "no")) {
            assertEquals(s, assertThrows(UnexpectedReply::class.java) { parseReply(s, b) }.status)
        }
        // A JSON error reply becomes ApiException, with detail as its code or server_error when
        // detail is absent.
        assertEquals("bad", assertThrows(ApiException::class.java) { parseReply(400, """{"detail":"bad"}""") }.code)
        assertEquals("server_error", assertThrows(ApiException::class.java) { parseReply(500, "{}") }.code)
    }

    @Test
    fun connectionTextNamesTheFailure() {
        // Shared by NoRouteToHostException and the unreachable-network ConnectException.
        val noRoute = "当前网络无法连接服务器，请检查网络和服务地址"
        // Each failure is paired with its text under an unknown phone network. Transport problems
        // add the stage time, total time, protocol, and either the connection count or the reuse
        // note. operationFailure prefixes the operation name, and a certificate cause outranks the
        // timeout around it.
        val cases = listOf<Pair<Throwable, String?>>(
            UnexpectedReply(503) to "服务器电脑离线或隧道已断开（HTTP 503），请检查电脑和隧道",
            UnexpectedReply(500) to "服务器内部错误（HTTP 500），请查看服务器日志",
            UnexpectedReply(404) to "这个地址没有 Help 服务（HTTP 404），请核对服务地址",
            UnexpectedReply(302) to "请求被重定向（HTTP 302）：当前网络可能要先登录，或地址有误",
            UnexpectedReply(200) to "收到的不是 Help 服务的回复：当前网络可能要先登录，或地址有误",
            UnexpectedReply(418) to "服务器返回异常（HTTP 418）",
            IllegalStateException(EndpointProblem()) to "服务地址无效，应以 https:// 开头，请核对地址",
            DiscoveryProblem(OFFLINE, 503) to "固定入口暂未登记在线的 Help 服务器，请在电脑启动服务后重试",
            DiscoveryProblem(INVALID_REPLY) to "固定入口返回的服务器信息无效或已过期，请检查电脑端固定入口配置",
            DiscoveryProblem(HTTP, 404) to "无法查询固定入口（HTTP 404），请核对服务地址",
            DiscoveryProblem(CONNECTION, cause = UnknownHostException()) to "找不到服务器：服务地址已失效或输入有误，请核对地址",
            operationFailure(HelpRequestOperation.LOGIN, HelpTransportProblem(snap(TLS, 4_200, 2, 1_500, "h2"),
                SocketTimeoutException("timeout"))) to "登录验证：Help 服务器建立加密连接超时，请重试（本阶段 1.5 秒，总计 4.2 秒，HTTP/2，尝试 2 条连接）",
            DiscoveryProblem(CONNECTION, cause = HelpTransportProblem(snap(WAITING_RESPONSE, 8_000, 1, 7_900, "http/1.1", true),
                SocketTimeoutException("timeout"))) to "固定入口等待响应超时，请重试（本阶段 7.9 秒，总计 8.0 秒，HTTP/1.1，复用连接）",
            HelpTransportProblem(snap(TLS, 10), SocketTimeoutException().apply { initCause(CertificateException()) }) to
                "服务器证书无效或已过期，请检查服务器证书",
            SSLPeerUnverifiedException("x") to "服务器证书与地址不符，请核对服务地址",
            SSLException("x") to "安全连接被中断：服务地址可能已失效，或当前网络拦截了连接",
            NoRouteToHostException() to noRoute,
            ConnectException("Connection refused") to "服务器拒绝连接：Help 服务未运行，或地址端口有误",
            ConnectException("Network is unreachable") to noRoute,
            SocketTimeoutException("connect timed out") to "连接服务器超时：当前网络连不到服务器，请换网络或稍后重试",
            SocketTimeoutException("Read timed out") to "服务器响应超时：未在时限内收到回复，请稍后重试",
            HelpTransportProblem(snap(SENDING, 10), IOException("reset")) to "连接中途断开：网络不稳定，请重试",
        )
        for ((e, want) in cases) assertEquals("$e", want, connectionText(e, PhoneNetwork.UNKNOWN))
        // The reply is found through the cause chain, 522 joins the offline group, and a server
        // status outranks the phone being offline.
        assertEquals("服务器电脑离线或隧道已断开（HTTP 522），请检查电脑和隧道", connectionText(IOException(UnexpectedReply(522)), PhoneNetwork.OFFLINE))
        // Failures unrelated to connections give null even when the phone is offline.
        assertNull(connectionText(IllegalStateException("x"), PhoneNetwork.OFFLINE))
        // A bare IOException is explained by the phone's own network state.
        assertEquals("手机没有联网，请打开移动数据或连接 Wi-Fi", connectionText(IOException(), PhoneNetwork.OFFLINE))
        assertEquals("手机网络未通过系统联网检测，可能无法上网，请换一个网络", connectionText(IOException(), PhoneNetwork.NO_INTERNET))
    }

    @Test
    fun errorTextPrefersCodesThenConnectionThenChinese() {
        // Known codes map to fixed text, unknown codes are cut to 40 characters, reply failures
        // reuse connectionText, a message containing Chinese is kept up to 180 characters, and any
        // other message falls back to the class name.
        assertEquals("请检查账号密码或重新登录", errorText(ApiException("login_expired")))
        assertEquals("服务器拒绝了请求（${"x".repeat(40)}）", errorText(ApiException("x".repeat(50))))
        assertEquals("这个地址没有 Help 服务（HTTP 404），请核对服务地址", errorText(UnexpectedReply(404)))
        assertEquals("a中" + "了".repeat(178), errorText(IllegalStateException("a中" + "了".repeat(300))))
        assertEquals("操作失败（IllegalStateException），请重试", errorText(IllegalStateException("boom")))
    }

    @Test
    fun loginHealthRetriesOnlyTransientFailures() {
        val t = HelpTransportProblem(snap(CONNECT, 1), SocketTimeoutException())
        // 502, 504, 520 and 530 are retried; 519 and 531 just outside that range are not, nor are
        // 404, 500, 501 or 505.
        for (s in listOf(502, 504, 520, 530)) assertTrue("$s", retryableLoginHealthFailure(UnexpectedReply(s)))
        for (s in listOf(404, 500, 501, 505, 519, 531)) assertFalse("$s", retryableLoginHealthFailure(UnexpectedReply(s)))
        // A transport timeout stays retryable after operationFailure wraps it.
        assertTrue(retryableLoginHealthFailure(operationFailure(HelpRequestOperation.LOGIN, t)))
        // Only the outermost reply's status decides, and a certificate cause blocks a retry even
        // for 503.
        assertTrue(retryableLoginHealthFailure(UnexpectedReply(503).apply { initCause(UnexpectedReply(404)) }))
        assertFalse(retryableLoginHealthFailure(UnexpectedReply(404).apply { initCause(UnexpectedReply(503)) }))
        assertFalse(retryableLoginHealthFailure(UnexpectedReply(503).apply { initCause(CertificateException()) }))
        assertFalse(retryableLoginHealthFailure(IOException().apply { addSuppressed(ProtocolException()) }))
    }

    @Test
    fun operationFailureWrapsOnlyTransportProblems() {
        val t = HelpTransportProblem(snap(DNS, 1), IOException())
        // Only a HelpTransportProblem is wrapped, and only when an operation is given; in every
        // other case the same object comes back.
        val w = operationFailure(HelpRequestOperation.STATE_REFRESH, t) as HelpOperationProblem
        assertEquals(HelpRequestOperation.STATE_REFRESH, w.operation); assertSame(t, w.cause)
        assertSame(t, operationFailure(null, t))
        val io = IOException()
        assertSame(io, operationFailure(HelpRequestOperation.LOGIN, io))
    }

    /**
     * A fake resolver that returns the given addresses in order for any host name.
     */
    private fun dns(vararg a: InetAddress) = object : Dns { override fun lookup(hostname: String) = a.toList() }

    @Test
    fun dnsInterleavesAndFiltersFamilies() {
        val dns = dns(a6, b6, a4)
        // HelpDns alternates families, starting with IPv4: v6, v6, v4 becomes a4, a6, b6.
        assertEquals(listOf(a4, a6, b6), HelpDns(dns).lookup("h"))
        assertEquals(listOf(a4, a6, b4, b6), HelpDns.interleave(listOf(a4, b4, a6, b6)))
        assertEquals(listOf(a6, a4, b4), HelpDns.interleave(listOf(a6, a4, b4), ipv4First = false))
        // A list with a single family keeps its order.
        assertEquals(listOf(b4, a4), HelpDns.interleave(listOf(b4, a4)))
        // Probe modes keep only their own family, and HTTP1 keeps the raw order; a mode whose
        // family is absent throws MissingProbeFamily naming that mode.
        assertEquals(listOf(a4), ProbeFamilyDns(dns, HelpProbeMode.IPV4_ONLY).lookup("h"))
        assertEquals(listOf(a6, b6), ProbeFamilyDns(dns, HelpProbeMode.IPV6_ONLY).lookup("h"))
        assertEquals(listOf(a6, b6, a4), ProbeFamilyDns(dns, HelpProbeMode.HTTP1).lookup("h"))
        val e = assertThrows(MissingProbeFamily::class.java) { ProbeFamilyDns(dns(a4), HelpProbeMode.IPV6_ONLY).lookup("h") }
        assertEquals(HelpProbeMode.IPV6_ONLY, e.mode)
    }

    @Test
    fun traceCountsStagesAndFreezes() {
        var ms = 0L
        // The trace reads nanoseconds, so ms * 1_000_000 lets the test work in milliseconds.
        val tr = HelpRequestTrace { ms * 1_000_000 }
        val req = Request.Builder().url("https://h.example/").build()
        val call = OkHttpClient().newCall(req)
        val sa = InetSocketAddress(a6, 443)
        val conn = object : Connection {
            override fun route() = Route(Address("h.example", 443, Dns.SYSTEM, SocketFactory.getDefault(), null, null, null,
                Authenticator.NONE, null, listOf(Protocol.HTTP_2), listOf(ConnectionSpec.CLEARTEXT), ProxySelector.getDefault()), Proxy.NO_PROXY, sa)
            override fun socket() = Socket()
            override fun handshake() = null
            override fun protocol() = Protocol.HTTP_2
        }
        ms = 10; tr.dnsStart(call, "h")
        // A repeated dnsStart does not restart the DNS timer, so DNS time stays 10 to 40, i.e. 30
        // ms.
        ms = 20; tr.dnsStart(call, "h")
        ms = 40; tr.dnsEnd(call, "h", listOf(a4, a6, b6))
        ms = 45; tr.connectStart(call, sa, Proxy.NO_PROXY)
        ms = 50; tr.secureConnectStart(call)
        ms = 70
        // While TLS is still open, both the stage and the TLS time count up to now: 70 - 50 = 20
        // ms.
        val mid = tr.snapshot()
        assertEquals(listOf(TLS, 70L, 20L, 30L, 10L, 20L), listOf(mid.stage, mid.elapsedMs, mid.stageElapsedMs, mid.dnsMs, mid.connectMs, mid.tlsMs))
        ms = 80; tr.secureConnectEnd(call, null)
        tr.connectEnd(call, sa, Proxy.NO_PROXY, Protocol.HTTP_2)
        tr.connectionAcquired(call, conn)
        ms = 90; tr.requestHeadersStart(call)
        ms = 95; tr.requestHeadersEnd(call, req)
        ms = 120; tr.responseHeadersStart(call)
        ms = 150; tr.responseHeadersEnd(call, Response.Builder().request(req).protocol(Protocol.HTTP_2).code(200).message("").build())
        ms = 155; tr.responseBodyStart(call)
        ms = 160; tr.callEnd(call)
        // After callEnd the reading stage runs from responseHeadersEnd at 150, giving 10 ms; TLS
        // takes 50 to 80, i.e. 30 ms; the DNS answer held one IPv4 and two IPv6 addresses; the
        // socket used IPv6.
        val end = HelpNetworkSnapshot(READING_RESPONSE, 160, 1, 0, 1, 10, "h2", false, 30, 20, 30, 55, 1, 2, "ipv6", "ipv6")
        assertEquals(end, tr.snapshot())
        // Events after callEnd, including a failure, leave the snapshot frozen.
        ms = 500; tr.dnsStart(call, "h"); tr.connectStart(call, sa, Proxy.NO_PROXY); tr.callFailed(call, IOException())
        assertEquals(end, tr.snapshot())
        ms = 1_000
        // The clock steps back from 1,000 at creation to 900 at acquire and elapsed time is
        // clamped to 0; a pooled connection with no DNS or connect events reports reuse and zero
        // attempts.
        val pooled = HelpRequestTrace { ms * 1_000_000 }
        ms = 900; pooled.connectionAcquired(call, conn)
        val p = pooled.snapshot()
        assertEquals(listOf(true, 0L, 0L, 0, 0L), listOf(p.connectionReused, p.dnsMs, p.connectMs, p.connectAttempts, p.elapsedMs))
    }

    /**
     * A minimal successful STATE record whose id is the UUID with low bits i, so the ids in a
     * report map back to i.
     */
    private fun rec(i: Int, kind: HelpRequestKind = HelpRequestKind.STATE, status: Int = 200, id: String = UUID(0, i.toLong()).toString()) =
        HelpDiagnosticRecord("2024-01-01T00:00:00.000Z", id, kind, HelpRequestMethod.GET, HelpRequestResult.HTTP,
            snap(READING_RESPONSE, 5), HelpResponseMetadata(status, null, null, null))

    @Test
    fun diagnosticRecordFiltersOnOutput() {
        val id = UUID(0, 1).toString()
        // Out-of-range inputs: json() turns negative elapsed into 0, caps stage time at 600,000
        // and counts at 100, raises negative v6 to 0, writes null for an unknown protocol or
        // family, negative server time or an error text with a space, and trims the timestamp to
        // whole seconds.
        val r = HelpDiagnosticRecord("2024-01-01T00:00:00.000Z", id, HelpRequestKind.LOGIN, HelpRequestMethod.POST,
            HelpRequestResult.TRANSPORT_ERROR, HelpNetworkSnapshot(CONNECT, -5, 101, 3, -1, 900_000, "spdy/3", true,
                dnsIpv4Count = 200, firstFamily = "ipv4", connectedFamily = "ipx"),
            HelpResponseMetadata(502, -1.0, true, "0123456789abcdef-SJC"), "Socket Timeout")
        val j = r.json()
        assertEquals("2024-01-01T00:00:00Z", j.getString("utc"))
        assertEquals(listOf(0L, 600_000L, 100, 0, 100, "ipv4", 502, "0123456789abcdef-SJC", true),
            listOf(j.getLong("elapsed_ms"), j.getLong("stage_ms"), j.getInt("attempts"), j.getInt("v6"), j.getInt("dns_v4"),
                j.get("first_family"), j.get("http"), j.get("cf_ray"), j.get("echo_match")))
        for (k in listOf("protocol", "connected_family", "server_ms", "error")) assertTrue(k, j.isNull(k))
        // An out-of-range status and a malformed ray value both become null, while a plain class
        // name is kept as error.
        val j2 = r.copy(response = HelpResponseMetadata(700, 5.0, null, "abc-SJC"), exceptionClass = "SSLException").json()
        assertEquals(listOf(true, true, "SSLException"), listOf(j2.isNull("http"), j2.isNull("cf_ray"), j2.get("error")))
        // An uppercase id and a date-only timestamp both make json() throw.
        assertThrows(IllegalArgumentException::class.java) { r.copy(requestId = id.uppercase().replace('0', 'A')).json() }
        assertThrows(Exception::class.java) { r.copy(utc = "2024-01-01").json() }
        // read restores exactly what json wrote.
        assertEquals(j.toString(), HelpDiagnosticRecord.read(j).json().toString())
        // An http value of 0 reads back as no response metadata even when server_ms is present, a
        // missing reused or dns_v4 defaults to false or 0, and a missing stage or an unknown kind
        // makes read throw.
        val noHttp = JSONObject(j.toString()).put("http", 0).put("server_ms", 5.0).apply { remove("reused"); remove("dns_v4") }
        val back = HelpDiagnosticRecord.read(noHttp)
        assertEquals(listOf(null, false, 0), listOf(back.response, back.snapshot.connectionReused, back.snapshot.dnsIpv4Count))
        assertThrows(JSONException::class.java) { HelpDiagnosticRecord.read(JSONObject(j.toString()).apply { remove("stage") }) }
        assertThrows(IllegalArgumentException::class.java) { HelpDiagnosticRecord.read(JSONObject(j.toString()).put("kind", "X")) }
    }

    @Test
    fun diagnosticsBufferRestoresCapsAndThrottles() {
        // Of 85 entries the newest 80 are kept by position before the bad entry (id 11) is
        // skipped, so 79 remain: ids 6 to 85 without 11.
        val all = JSONArray((1..85).map { rec(it).json() }).put(10, "bad")
        // The report has two header lines, followed by one JSON record per line.
        val ids = { b: HelpDiagnosticsBuffer -> b.report().lines().drop(2).filter { it != "" }.map { JSONObject(it)["id"] } }
        val u = { l: Iterable<Int> -> l.map { UUID(0, it.toLong()).toString() } }
        assertEquals(u((6..85) - 11), ids(HelpDiagnosticsBuffer(all.toString())))
        val one = "[" + rec(1).json() + "]"
        // Stored text of exactly 128,000 characters is restored; one more character and nothing
        // is.
        assertEquals(1, ids(HelpDiagnosticsBuffer(one + " ".repeat(128_000 - one.length))).size)
        assertEquals(0, ids(HelpDiagnosticsBuffer(one + " ".repeat(128_001 - one.length))).size)
        var now = 0L; var saved = ""; var writes = 0
        // Unparseable stored text starts an empty buffer; the clock and the save callback are
        // injected.
        val b = HelpDiagnosticsBuffer("x", { now }) { saved = it; writes++ }
        // A record that cannot be serialised is dropped without a save.
        b.add(rec(0, id = "bad"))
        assertEquals(0, writes)
        b.add(rec(1))
        // A routine STATE 200 record 29,999 ms after the last kept one is dropped, while the 503
        // and LOGIN records are always kept. At 30,000 ms from record 1 it is kept again, and when
        // the clock goes back to 10 it is kept as well.
        now = 29_999; b.add(rec(2))
        b.add(rec(3, status = 503)); b.add(rec(4, HelpRequestKind.LOGIN))
        now = 30_000; b.add(rec(5))
        now = 10; b.add(rec(6))
        assertEquals(u(listOf(1, 3, 4, 5, 6)), ids(b))
        // HEALTH records at the same moment are all kept, and the cap of 80 leaves ids 11 to 90.
        for (i in 7..90) b.add(rec(i, HelpRequestKind.HEALTH))
        assertEquals(u(11..90), ids(b))
        // The saved copy holds the same 80 records.
        assertEquals(80, JSONArray(saved).length())
    }
}
