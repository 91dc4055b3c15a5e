/*
 * Collects per-request diagnostic records in a synchronized buffer that `initialize` backs with
 * shared preferences. It also maps request paths to kinds and extracts response metadata from
 * headers. The `Server-Timing` value keeps the first `nvi` entry's duration: "db;dur=3,
 * nvi;dur=12.5" gives 12.5, while a duration with four decimals gives null.
 */
package com.example.nvihelp

import android.content.Context
import okhttp3.Headers

object HelpNetworkDiagnostics {
    /**
     * Until `initialize` runs, this buffer is memory-only, and its records are not carried into
     * the replacement buffer.
     */
    private var buffer = HelpDiagnosticsBuffer()
    private var initialized = false

    @Synchronized
    fun initialize(context: Context) {
        // Repeat calls do nothing, so saved records are loaded and the persistence callback is
        // installed only once.
        if (initialized) return
        val prefs = context.applicationContext
            .getSharedPreferences("help_network_diagnostics", Context.MODE_PRIVATE)
        // Restore saved records and persist every change back to preferences.
        buffer = HelpDiagnosticsBuffer(prefs.getString("records", "").orEmpty()) {
            prefs.edit().putString("records", it).apply()
        }
        initialized = true
    }

    @Synchronized
    fun record(record: HelpDiagnosticRecord) {
        buffer.add(record)
    }

    @Synchronized
    fun report(): String = buffer.report()

    @Synchronized
    fun clear() {
        buffer.clear()
    }
}

/**
 * Matching is exact, so a trailing slash or query string yields null. Both `/v1/state` and
 * `/v1/heartbeat` count as `STATE`.
 */
internal fun helpRequestKind(path: String): HelpRequestKind? = when (path) {
    "/v1/login" -> HelpRequestKind.LOGIN
    "/v1/state", "/v1/heartbeat" -> HelpRequestKind.STATE
    "/v1/connection-check" -> HelpRequestKind.PROBE
    "/v1/endpoint" -> HelpRequestKind.DISCOVERY
    "/health" -> HelpRequestKind.HEALTH
    else -> null
}

/**
 * echoMatches is null when the header is absent and false when it differs.
 */
internal fun helpResponseMetadata(
    status: Int,
    headers: Headers,
    requestId: String,
): HelpResponseMetadata = HelpResponseMetadata(
    status = status,
    // Duration of the "nvi" Server-Timing entry, ignored when oversized or out of range.
    serverMs = headers["Server-Timing"]
        ?.takeIf { it.length <= 2_048 }
        ?.let { value ->
            Regex("""(?:^|,)\s*nvi\s*;\s*dur=(\d+(?:\.\d{1,3})?)(?=\s*(?:[,;]|$))""")
                .find(value)?.groupValues?.get(1)?.toDoubleOrNull()
        }
        ?.takeIf { it.isFinite() && it in 0.0..600_000.0 },
    echoMatches = headers["X-NVI-Request-ID"]?.let { it == requestId },
    cfRay = headers["CF-Ray"]?.takeIf {
        // The header is kept only when it is exactly 16–32 hex digits, a dash and three uppercase
        // letters; otherwise `cfRay` is null.
        Regex("[0-9a-fA-F]{16,32}-[A-Z]{3}").matches(it)
    },
)
