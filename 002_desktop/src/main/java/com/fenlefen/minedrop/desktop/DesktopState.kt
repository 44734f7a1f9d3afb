/*
 * Holds the desktop receiver's screen state as an immutable snapshot and lists this machine's
 * reachable addresses. networkAddresses gathers addresses from interfaces that are up and not
 * loopback, ordered by adapter name, then preferredNetworkAddresses filters, ranks and
 * deduplicates them.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.ReceiveProgress
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.nio.file.Path
import java.util.Collections

data class DesktopState(
    val name: String,
    val destination: Path,
    val addresses: List<NetworkAddress>,
    val host: String?,
    val listenPort: Int = 0,
    val phase: ReceiverPhase = ReceiverPhase.STOPPED,
    val port: Int? = null,
    val qrPng: ByteArray? = null,
    val qrExpiresAt: Long = 0L,
    val qrAvailable: Boolean = false,
    val peerName: String? = null,
    val progress: ReceiveProgress? = null,
    val recent: List<ReceivedTransfer> = emptyList(),
    val peers: List<DesktopPeer> = emptyList(),
    val error: String? = null,
    val receivingEnabled: Boolean = true,
) {
    /**
     * Only the READY and RECEIVING phases count as listening.
     */
    val listening: Boolean get() = phase == ReceiverPhase.READY || phase == ReceiverPhase.RECEIVING

    /**
     * Settings can change only while the receiver is STOPPED.
     */
    val editable: Boolean get() = phase == ReceiverPhase.STOPPED
}

fun networkAddresses(): List<NetworkAddress> {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .sortedBy { adapterRank(it.name) }
    return preferredNetworkAddresses(
        interfaces.flatMap { iface ->
            Collections.list(iface.inetAddresses).map { it to iface.displayName }
        },
    )
}

/**
 * Sorting on false-before-true keys puts routable IPv4 first, then routable IPv6, then link-local
 * IPv4 and IPv6; e.g. a link-local fe80 address falls behind 192.168.1.5. distinctBy then keeps
 * the first adapter seen for a repeated host.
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
