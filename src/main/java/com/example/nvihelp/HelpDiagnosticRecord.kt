/*
 * Holds the outcome of one network help request and converts it to and from a flat JSON object.
 * json() first clamps the snapshot through safeSnapshot. It then checks the ID and timestamp, and
 * writes JSON null for any optional response field that fails its range or pattern check. read()
 * rebuilds a record from the same keys without checking any values. A record from read() is
 * therefore only known to be well formed once json() succeeds on it.
 */
package com.example.nvihelp

import java.time.Instant
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

data class HelpDiagnosticRecord(
    val utc: String,
    val requestId: String,
    val kind: HelpRequestKind,
    val method: HelpRequestMethod,
    val result: HelpRequestResult,
    val snapshot: HelpNetworkSnapshot,
    val response: HelpResponseMetadata? = null,
    val exceptionClass: String? = null
) {
    /**
     * Returns a copy in which every duration is clamped to 0..600000 ms and every count to 0..100.
     * For example, an elapsedMs of -5 becomes 0 and 900000 becomes 600000. Protocol and family
     * strings outside the allowed sets become null, while stage and connectionReused pass through
     * unchanged.
     */
    private fun safeSnapshot(): HelpNetworkSnapshot {
        val family = setOf("ipv4", "ipv6")
        val protocol = setOf("h2", "http/1.1", "http/1.0", "h2_prior_knowledge")
        return snapshot.copy(
            elapsedMs = snapshot.elapsedMs.coerceIn(0, 600_000L),
            connectAttempts = snapshot.connectAttempts.coerceIn(0, 100),
            ipv4Attempts = snapshot.ipv4Attempts.coerceIn(0, 100),
            ipv6Attempts = snapshot.ipv6Attempts.coerceIn(0, 100),
            stageElapsedMs = snapshot.stageElapsedMs.coerceIn(0, 600_000L),
            protocol = snapshot.protocol?.takeIf { it in protocol },
            dnsMs = snapshot.dnsMs.coerceIn(0, 600_000L),
            connectMs = snapshot.connectMs.coerceIn(0, 600_000L),
            tlsMs = snapshot.tlsMs.coerceIn(0, 600_000L),
            waitMs = snapshot.waitMs.coerceIn(0, 600_000L),
            dnsIpv4Count = snapshot.dnsIpv4Count.coerceIn(0, 100),
            dnsIpv6Count = snapshot.dnsIpv6Count.coerceIn(0, 100),
            firstFamily = snapshot.firstFamily?.takeIf { it in family },
            connectedFamily = snapshot.connectedFamily?.takeIf { it in family }
        )
    }

    @Throws(JSONException::class)
    fun json(): JSONObject {
        val trace = safeSnapshot()
        // The ID must round-trip exactly through UUID. An uppercase UUID parses but prints in
        // lowercase, so the comparison fails and the ID is rejected.
        val uuid = runCatching { UUID.fromString(requestId).toString() == requestId }.getOrDefault(false)
        // require throws IllegalArgumentException, not the declared JSONException, so callers must
        // catch broadly.
        require(uuid) { "Invalid diagnostic correlation ID" }
        // Instant.parse throws on text that is not ISO-8601. The value written is Instant's
        // canonical form, which may differ textually from utc.
        val timestamp = Instant.parse(utc).toString()
        // Every key is always written. A value that fails its check becomes JSONObject.NULL rather
        // than being omitted.
        return JSONObject()
            .put("utc", timestamp)
            .put("id", requestId)
            .put("kind", kind.name)
            .put("method", method.name)
            .put("result", result.name)
            .put("stage", trace.stage.name)
            .put("elapsed_ms", trace.elapsedMs)
            .put("stage_ms", trace.stageElapsedMs)
            .put("attempts", trace.connectAttempts)
            .put("v4", trace.ipv4Attempts)
            .put("v6", trace.ipv6Attempts)
            .put("protocol", trace.protocol ?: JSONObject.NULL)
            .put("reused", trace.connectionReused)
            .put("dns_v4", trace.dnsIpv4Count)
            .put("dns_v6", trace.dnsIpv6Count)
            .put("first_family", trace.firstFamily ?: JSONObject.NULL)
            .put("connected_family", trace.connectedFamily ?: JSONObject.NULL)
            .put("dns_ms", trace.dnsMs).put("connect_ms", trace.connectMs).put("tls_ms", trace.tlsMs).put("wait_ms", trace.waitMs)
            .put("http", response?.status?.takeIf { it in 100..599 } ?: JSONObject.NULL)
            .put("server_ms", response?.serverMs?.takeIf { it.isFinite() && it in 0.0..600_000.0 }
                ?: JSONObject.NULL)
            .put("echo_match", response?.echoMatches ?: JSONObject.NULL)
            .put("cf_ray", response?.cfRay?.takeIf { it.matches(Regex("[0-9a-fA-F]{16,32}-[A-Z]{3}")) }
                ?: JSONObject.NULL)
            .put("error", exceptionClass?.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_$]{0,79}")) }
                ?: JSONObject.NULL)
    }

    companion object {
        /**
         * The values are not validated here. Call json() on the result to apply the clamps and
         * checks.
         */
        fun read(value: JSONObject): HelpDiagnosticRecord {
            // optInt yields 0 when http is missing or null. In that case no response metadata is
            // rebuilt, and any saved server_ms, echo_match or cf_ray is discarded.
            val status = value.optInt("http", 0)
            val response = status.takeIf { it in 100..599 }?.let {
                HelpResponseMetadata(
                    it,
                    value.optDouble("server_ms").takeUnless { number ->
                        number.isNaN() || number.isInfinite()
                    },
                    value.opt("echo_match") as? Boolean,
                    value.opt("cf_ray") as? String
                )
            }
            // getString, getLong and getInt throw JSONException when a required key is absent.
            // valueOf throws IllegalArgumentException for an unknown enum name.
            return HelpDiagnosticRecord(
                utc = value.getString("utc"),
                requestId = value.getString("id"),
                kind = HelpRequestKind.valueOf(value.getString("kind")),
                method = HelpRequestMethod.valueOf(value.getString("method")),
                result = HelpRequestResult.valueOf(value.getString("result")),
                snapshot = HelpNetworkSnapshot(
                    stage = HelpNetworkStage.valueOf(value.getString("stage")),
                    elapsedMs = value.getLong("elapsed_ms"),
                    connectAttempts = value.getInt("attempts"),
                    ipv4Attempts = value.getInt("v4"),
                    ipv6Attempts = value.getInt("v6"),
                    stageElapsedMs = value.getLong("stage_ms"),
                    protocol = value.opt("protocol") as? String,
                    connectionReused = value.optBoolean("reused"),
                    dnsMs = value.getLong("dns_ms"),
                    connectMs = value.getLong("connect_ms"),
                    tlsMs = value.getLong("tls_ms"),
                    waitMs = value.getLong("wait_ms"),
                    dnsIpv4Count = value.optInt("dns_v4", 0),
                    dnsIpv6Count = value.optInt("dns_v6", 0),
                    firstFamily = value.opt("first_family") as? String,
                    connectedFamily = value.opt("connected_family") as? String
                ),
                response = response,
                exceptionClass = value.opt("error") as? String
            )
        }
    }
}
