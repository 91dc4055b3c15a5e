/*
 * Wraps another resolver and keeps only IPv4 or only IPv6 addresses, depending on the probe mode;
 * any other mode keeps them all.
 */
package com.example.nvihelp

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

import okhttp3.Dns

class ProbeFamilyDns(
    private val delegate: Dns,
    private val mode: HelpProbeMode
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addresses = delegate.lookup(hostname).filter {
            when (mode) {
                HelpProbeMode.IPV4_ONLY -> it is Inet4Address
                HelpProbeMode.IPV6_ONLY -> it is Inet6Address
                else -> true
            }
        }
        // An empty result fails the lookup instead of returning no addresses.
        if (addresses.isEmpty()) throw MissingProbeFamily(mode)
        return addresses
    }
}
