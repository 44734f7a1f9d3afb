@file:JvmName("DesktopDiscoveryServiceKt")

package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceEndpoint
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

/**
 * Keeps addresses only from interfaces that are up, non-loopback, not point-to-point and
 * multicast-capable.
 */
fun discoveryAddresses(): List<InetAddress> =
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback && !it.isPointToPoint && it.supportsMulticast() }
        .flatMap { it.inetAddresses.toList() }

fun endpoint(remote: InetAddress, binding: InetAddress, port: Int): DeviceEndpoint? {
    // Rejects ports outside 1..65535 and loopback, wildcard or multicast remotes, since none can
    // be a device address.
    if (port !in 1..65535 || remote.isLoopbackAddress || remote.isAnyLocalAddress || remote.isMulticastAddress) {
        return null
    }
    // Link-local IPv6 addresses without a scope get the scope of the interface they were seen on.
    val scoped: InetAddress = if (remote is Inet6Address && remote.isLinkLocalAddress && remote.scopeId == 0) {
        // The binding address's interface supplies the scope; failing that, the binding's own
        // nonzero scope id is reused, otherwise no endpoint is made.
        val network = NetworkInterface.getByInetAddress(binding)
        when {
            network != null -> Inet6Address.getByAddress(null, remote.address, network)
            binding is Inet6Address && binding.scopeId > 0 ->
                Inet6Address.getByAddress(null, remote.address, binding.scopeId)
            else -> return null
        }
    } else {
        remote
    }
    return DeviceEndpoint(scoped.hostAddress, port)
}
