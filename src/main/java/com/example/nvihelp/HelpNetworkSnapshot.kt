/*
 * Holds one immutable record of a help request's network progress: its stage, the timing per
 * phase, connect attempts per address family and DNS details. summary() turns most of these into
 * one key=value line.
 */
package com.example.nvihelp

data class HelpNetworkSnapshot(
    val stage: HelpNetworkStage,
    val elapsedMs: Long,
    val connectAttempts: Int,
    val ipv4Attempts: Int,
    val ipv6Attempts: Int,
    val stageElapsedMs: Long = elapsedMs,
    val protocol: String? = null,
    val connectionReused: Boolean = false,
    val dnsMs: Long = 0,
    val connectMs: Long = 0,
    val tlsMs: Long = 0,
    val waitMs: Long = 0,
    val dnsIpv4Count: Int = 0,
    val dnsIpv6Count: Int = 0,
    val firstFamily: String? = null,
    val connectedFamily: String? = null
) {
    /**
     * Leaves out the DNS address counts and both family fields. A null protocol prints as
     * protocol=unknown.
     */
    fun summary(): String =
        "stage=$stage stage_ms=$stageElapsedMs elapsed_ms=$elapsedMs attempts=$connectAttempts " +
            "v4=$ipv4Attempts v6=$ipv6Attempts " +
            "protocol=${protocol ?: "unknown"} reused=$connectionReused dns_ms=$dnsMs " +
            "connect_ms=$connectMs tls_ms=$tlsMs wait_ms=$waitMs"
}
