/*
 * Turns a configured HTTPS base URL into the origin to call: ordinary hosts come back as checked,
 * while discovery hosts are asked at /v1/endpoint for a JSON document naming a tunnel origin.
 * resolve validates the base, answers from a cached origin or cached failure keyed by the
 * normalized base, and otherwise fetches, checks and caches the reply. Both caches are shared
 * state guarded by the object's monitor, with deadlines on the monotonic clock; invalidate drops a
 * cached origin matching the one a caller used.
 */
package com.example.nvihelp

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal class HelpEndpointResolver(
    private val client: OkHttpClient = discoveryHttpClient(),
    private val monotonicMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val wallClockMs: () -> Long = { System.currentTimeMillis() },
) {
    private data class Cached(val configured: String, val origin: HttpUrl, val untilMs: Long)
    private data class Failed(
        val configured: String,
        val error: DiscoveryProblem,
        val untilMs: Long,
    )

    private var cached: Cached? = null
    private var failed: Failed? = null

    @Synchronized
    fun resolve(configured: String): HttpUrl {
        val base = checkedBase(configured)
        if (!isDiscoveryHost(base.host)) return base
        // Discovery bases must be the bare host on port 443; the raw path is checked as well as
        // the normalized one, so only an empty path or a single slash passes.
        if (base.port != 443 || base.encodedPath != "/" ||
            URI(configured.trim()).rawPath.let { it != "" && it != "/" }
        ) {
            throw EndpointProblem()
        }
        // A failure for the same base within FAILURE_BACKOFF_MS is rethrown without a new request.
        failed?.takeIf { it.configured == base.toString() && monotonicMs() < it.untilMs }?.let {
            throw it.error
        }
        cached?.takeIf { it.configured == base.toString() && monotonicMs() < it.untilMs }?.let {
            return it.origin
        }
        // Any older entry is cleared before fetching, so a failed fetch cannot leave a stale
        // origin behind.
        cached = null
        val started = monotonicMs()
        val request = Request.Builder()
            .url(base.newBuilder().encodedPath("/v1/endpoint").build())
            .get()
            .header("Accept", "application/json")
            .header("Cache-Control", "no-cache")
            .build()
        try {
            return client.executeHelpRequest(request) { response ->
                if (response.code == 503) throw DiscoveryProblem(DiscoveryFailure.OFFLINE, 503)
                if (response.code != 200) throw DiscoveryProblem(DiscoveryFailure.HTTP, response.code)
                val body = response.body ?: throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                val type = body.contentType()
                if (type?.type != "application" || type.subtype != "json" ||
                    body.contentLength() > MAX_DOCUMENT_BYTES
                ) throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                val source = body.source()
                // request returns true once the buffer holds 4,097 bytes, so this rejects bodies
                // over MAX_DOCUMENT_BYTES even when no length was declared.
                if (source.request(MAX_DOCUMENT_BYTES + 1)) {
                    throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                }
                val document = try {
                    JSONObject(source.readUtf8())
                } catch (_: Exception) {
                    throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                }
                if (document.opt("schema_version") != 1 ||
                    document.optString("service") != "nvi-help-discovery"
                ) throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                val origin = checkedTunnel(document.optString("api_base_url"))
                val expires = document.opt("expires_at") as? Number
                // expires_at must be a whole number of seconds, at least 1; the upper bound keeps
                // expires * 1000 within Long, since 9,223,372,036,854,775 * 1000 is just under
                // Long.MAX_VALUE.
                if (expires == null || expires.toDouble() != expires.toLong().toDouble() ||
                    expires.toLong() < 1 || expires.toLong() >= 9_223_372_036_854_776L
                ) throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                // The lease is measured against the server's Date when present, so a skewed local
                // clock does not change it; an unparseable Date rejects the reply.
                val serverMs = response.header("Date")?.let {
                    try {
                        ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant()
                            .toEpochMilli()
                    } catch (_: Exception) {
                        throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                    }
                } ?: wallClockMs()
                val lease = expires.toLong() * 1_000L - serverMs
                val elapsed = (monotonicMs() - started).coerceAtLeast(0L)
                // For example, expires_at 600 seconds after the server's Date and 200 ms spent on
                // the request give lease 600,000, usable 598,800, and a deadline of now plus
                // min(60,000, 598,800) = 60,000 ms.
                val usable = lease - elapsed - 1_000L
                // Leases beyond 15 minutes, and ones with no time left after the elapsed time and
                // a one-second margin, are refused.
                if (lease > MAX_LEASE_MS || usable <= 0L) {
                    throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
                }
                cached = Cached(base.toString(), origin, monotonicMs() + minOf(CACHE_MS, usable))
                failed = null
                origin
            }
        } catch (error: DiscoveryProblem) {
            failed = Failed(base.toString(), error, monotonicMs() + FAILURE_BACKOFF_MS)
            throw error
        } catch (error: IOException) {
            val problem = DiscoveryProblem(DiscoveryFailure.CONNECTION, cause = error)
            failed = Failed(base.toString(), problem, monotonicMs() + FAILURE_BACKOFF_MS)
            throw problem
        }
    }

    @Synchronized
    fun invalidate(configured: String, usedOrigin: HttpUrl) {
        // If configured no longer passes checkedBase, base is null and nothing matches; requiring
        // the origin to match too keeps an entry that now holds a different origin.
        val base = runCatching { checkedBase(configured).toString() }.getOrNull()
        if (cached?.configured == base && cached?.origin == usedOrigin) cached = null
    }

    companion object {
        private const val CACHE_MS = 60_000L
        private const val FAILURE_BACKOFF_MS = 5_000L
        private const val MAX_DOCUMENT_BYTES = 4_096L
        private const val MAX_LEASE_MS = 900_000L
        /**
         * One DNS label: 1 to 63 lowercase letters, digits or hyphens, not starting or ending with
         * a hyphen.
         */
        private const val HOST_LABEL = "[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?"
        private val DISCOVERY_HOST = Regex(
            "(?:$HOST_LABEL\\.pages\\.dev|$HOST_LABEL\\.$HOST_LABEL\\.workers\\.dev)",
        )

        internal fun isDiscoveryHost(host: String): Boolean = DISCOVERY_HOST.matches(host)

        private fun belongsToDiscoveryNamespace(host: String): Boolean {
            val normalized = host.removeSuffix(".")
            return normalized == "pages.dev" || normalized.endsWith(".pages.dev") ||
                normalized == "workers.dev" || normalized.endsWith(".workers.dev")
        }

        internal fun checkedBase(value: String): HttpUrl {
            val trimmed = value.trim()
            val raw = runCatching { URI(trimmed) }.getOrNull() ?: throw EndpointProblem()
            val encoded = trimmed.toHttpUrlOrNull() ?: throw EndpointProblem()
            // java.net.URI and HttpUrl must both accept the value and agree on the host, so input
            // the two parsers read differently is rejected, as is any host inside the discovery
            // domains that is not an exact discovery host.
            if (raw.scheme != "https" || raw.rawUserInfo != null ||
                raw.rawQuery != null || raw.rawFragment != null ||
                encoded.username.isNotEmpty() || encoded.password.isNotEmpty() ||
                raw.host?.lowercase(Locale.ROOT) != encoded.host ||
                (belongsToDiscoveryNamespace(encoded.host) && !isDiscoveryHost(encoded.host))
            ) {
                throw EndpointProblem()
            }
            return encoded
        }

        @Throws(DiscoveryProblem::class, URISyntaxException::class)
        internal fun checkedTunnel(value: String): HttpUrl {
            val parsed = try {
                checkedBase(value)
            } catch (_: EndpointProblem) {
                throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
            }
            // A tunnel origin must be a single label under trycloudflare.com on port 443 with a
            // root path; a base rejected by checkedBase becomes INVALID_REPLY.
            if (!Regex("$HOST_LABEL\\.trycloudflare\\.com")
                    .matches(parsed.host) ||
                parsed.port != 443 || parsed.encodedPath != "/" ||
                URI(value.trim()).rawPath.let { it != "" && it != "/" }
            ) {
                throw DiscoveryProblem(DiscoveryFailure.INVALID_REPLY)
            }
            return parsed
        }
    }
}
