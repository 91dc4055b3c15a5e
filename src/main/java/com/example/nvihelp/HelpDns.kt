/*
 * Wraps a DNS resolver so lookup results come back with IPv4 and IPv6 addresses alternating;
 * interleave splits the delegate's list by family and merges the two lists one address at a time,
 * keeping each family's own order.
 */
package com.example.nvihelp

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

import okhttp3.Dns

internal class HelpDns(
    private val delegate: Dns = Dns.SYSTEM,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        interleave(delegate.lookup(hostname))

    companion object {
        /** Alternates address families, starting with IPv4 when requested and present. */
        internal fun interleave(
            addresses: List<InetAddress>,
            ipv4First: Boolean = true,
        ): List<InetAddress> {
            // Zero or one address needs no reordering, so the same list is returned.
            if (addresses.size < 2) return addresses
            val firstIsV6 = if (ipv4First) {
                addresses.none { it is Inet4Address } && addresses.first() is Inet6Address
            } else {
                addresses.first() is Inet6Address
            }
            // For [v6a, v4a, v4b] with ipv4First, firstIsV6 is false, so first is [v4a, v4b],
            // second is [v6a], and the result is [v4a, v6a, v4b].
            val first = addresses.filter { (it is Inet6Address) == firstIsV6 }
            val second = addresses.filter { (it is Inet6Address) != firstIsV6 }
            return buildList {
                val a = first.iterator()
                val b = second.iterator()
                while (a.hasNext() || b.hasNext()) {
                    if (a.hasNext()) add(a.next())
                    if (b.hasNext()) add(b.next())
                }
            }
        }
    }
}
