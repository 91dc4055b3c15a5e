/*
 * Times one OkHttp call as a sequence of stages. Each event moves the stage through transition,
 * which adds the time spent in the old stage to durations, indexed by stage ordinal. Connection
 * events count attempts and address families, and connectionAcquired records the protocol, whether
 * the connection was reused and its address family. callEnd or callFailed stores a final snapshot
 * in frozen. After that, every event is ignored and snapshot returns the stored copy. State
 * changes and reads synchronize on the instance.
 */
package com.example.nvihelp

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

/**
 * Records the network phases of an OkHttp call.
 *
 * A reused connection has no DNS/connect sample, so those durations remain zero.
 */
class HelpRequestTrace(
    private val nanoTime: () -> Long = System::nanoTime,
) : EventListener() {
    /**
     * The clock starts when the listener is built, so elapsedMs counts from construction.
     */
    private val started = nanoTime()
    private var phaseStarted = started
    private var stage = HelpNetworkStage.STARTING
    private val durations = LongArray(HelpNetworkStage.entries.size)
    private var attempts = 0
    private var completedConnections = 0
    private var v4 = 0
    private var v6 = 0
    private var dnsV4 = 0
    private var dnsV6 = 0
    private var protocol: String? = null
    private var reused = false
    private var firstFamily: String? = null
    private var connectedFamily: String? = null
    private var frozen: HelpNetworkSnapshot? = null

    /**
     * Negative gaps clamp to zero, and the result truncates, so 2,500,000 ns gives 2 ms.
     */
    private fun millis(nanos: Long): Long = TimeUnit.NANOSECONDS.toMillis(nanos.coerceAtLeast(0L))

    @Synchronized
    fun snapshot(): HelpNetworkSnapshot {
        // Once frozen, callers get the same final values.
        frozen?.let { return it }
        val now = nanoTime()
        return HelpNetworkSnapshot(
            stage = stage,
            elapsedMs = millis(now - started),
            connectAttempts = attempts,
            ipv4Attempts = v4,
            ipv6Attempts = v6,
            stageElapsedMs = millis(now - phaseStarted),
            protocol = protocol,
            connectionReused = reused,
            dnsMs = snapshotDuration(now, HelpNetworkStage.DNS),
            connectMs = snapshotDuration(now, HelpNetworkStage.CONNECT),
            tlsMs = snapshotDuration(now, HelpNetworkStage.TLS),
            waitMs = snapshotDuration(now, HelpNetworkStage.WAITING_RESPONSE),
            dnsIpv4Count = dnsV4,
            dnsIpv6Count = dnsV6,
            firstFamily = firstFamily,
            connectedFamily = connectedFamily,
        )
    }

    /**
     * This adds finished time to the running time of the current stage. For example, 3 ms already
     * stored for DNS plus 2 ms of DNS still in progress reports 5 ms.
     */
    private fun snapshotDuration(now: Long, value: HelpNetworkStage): Long = millis(
        durations[value.ordinal] +
            if (stage == value) (now - phaseStarted).coerceAtLeast(0L) else 0L
    )

    @Synchronized
    private fun transition(next: HelpNetworkStage) {
        // Repeating the current stage keeps phaseStarted, so an ongoing phase is not split or
        // restarted.
        if (frozen != null || next == stage) return
        val now = nanoTime()
        durations[stage.ordinal] += (now - phaseStarted).coerceAtLeast(0L)
        stage = next
        phaseStarted = now
    }

    override fun dnsStart(call: Call, domainName: String) = transition(HelpNetworkStage.DNS)

    @Synchronized
    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        if (frozen != null) return
        // Counts add up over every lookup in the call, not only the last one.
        dnsV4 += inetAddressList.count { it is Inet4Address }
        dnsV6 += inetAddressList.count { it is Inet6Address }
        // The gap between resolution and opening a socket counts as connect time.
        transition(HelpNetworkStage.CONNECT)
    }

    @Synchronized
    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        if (frozen != null) return
        transition(HelpNetworkStage.CONNECT)
        // Every connectStart counts, including later tries to other addresses. firstFamily
        // reflects only the first try.
        attempts++
        if (attempts == 1) firstFamily = inetSocketAddress.address.addressFamilyLabel()
        if (inetSocketAddress.address is Inet4Address) v4++
        if (inetSocketAddress.address is Inet6Address) v6++
    }

    override fun secureConnectStart(call: Call) = transition(HelpNetworkStage.TLS)

    /**
     * Going back to CONNECT after the handshake keeps TLS time out of connectMs, while later
     * connect time still adds to it.
     */
    override fun secureConnectEnd(call: Call, handshake: Handshake?) =
        transition(HelpNetworkStage.CONNECT)

    @Synchronized
    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
        if (frozen != null) return
        // connectionAcquired reads this count to tell a new connection from a pooled one.
        completedConnections++
        this.protocol = protocol?.toString()
    }

    @Synchronized
    override fun connectionAcquired(call: Call, connection: Connection) {
        if (frozen != null) return
        protocol = connection.protocol().toString()
        // No connection was established during this call, so a pooled one was used.
        reused = completedConnections == 0
        // This can differ from firstFamily when the first attempt used another family.
        connectedFamily = connection.route().socketAddress.address.addressFamilyLabel()
    }

    override fun requestHeadersStart(call: Call) = transition(HelpNetworkStage.SENDING)

    override fun requestHeadersEnd(call: Call, request: Request) {
        // A request without a body gets no requestBodyEnd, so waiting starts once the headers are
        // sent.
        if (request.body == null) transition(HelpNetworkStage.WAITING_RESPONSE)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) =
        transition(HelpNetworkStage.WAITING_RESPONSE)

    /**
     * If the stage is already WAITING_RESPONSE, transition ignores this event.
     */
    override fun responseHeadersStart(call: Call) =
        transition(HelpNetworkStage.WAITING_RESPONSE)

    override fun responseHeadersEnd(call: Call, response: Response) =
        transition(HelpNetworkStage.READING_RESPONSE)

    override fun responseBodyStart(call: Call) =
        transition(HelpNetworkStage.READING_RESPONSE)

    @Synchronized
    override fun callFailed(call: Call, ioe: IOException) {
        // The stage that is running at this moment is counted as in progress by snapshotDuration
        // and is then fixed.
        if (frozen == null) frozen = snapshot()
    }

    @Synchronized
    override fun callEnd(call: Call) {
        if (frozen == null) frozen = snapshot()
    }

    /**
     * A null or non-IP address gives a null label.
     */
    private fun InetAddress?.addressFamilyLabel(): String? = when (this) {
        is Inet4Address -> "ipv4"
        is Inet6Address -> "ipv6"
        else -> null
    }
}
