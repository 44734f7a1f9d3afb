@file:JvmName("DesktopStateKt")

package com.fenlefen.minedrop.desktop

import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

fun networkAddresses(): List<NetworkAddress> {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .sortedBy { adapterRank(it.name) }
    // Interfaces are already ranked by adapter, and the stable sort below keeps that order within
    // each address class.
    return preferredNetworkAddresses(
        interfaces.flatMap { iface ->
            Collections.list(iface.inetAddresses).map { it to iface.displayName }
        },
    )
}

/**
 * Drops wildcard, loopback and multicast addresses, then puts routable before link-local and IPv4
 * before IPv6. Duplicate hosts keep the first, highest-ranked adapter name; empty input yields an
 * empty list.
 */
fun preferredNetworkAddresses(addresses: List<Pair<InetAddress, String>>): List<NetworkAddress> =
    addresses.asSequence()
        .filterNot { (address) -> address.isAnyLocalAddress || address.isLoopbackAddress || address.isMulticastAddress }
        .sortedWith(compareBy<Pair<InetAddress, String>>({ it.first.isLinkLocalAddress }, { it.first !is Inet4Address }))
        .map { (address, adapter) -> NetworkAddress(address.hostAddress, adapter) }
        .distinctBy { it.host }
        .toList()

// Wired and wireless adapters come first.
private fun adapterRank(name: String): Int =
    if (name.startsWith("en") || name.startsWith("wireless") || name.startsWith("wl")) 0 else 1
