package com.fenlefen.minedrop.desktop

import java.net.Inet6Address
import java.net.InetAddress

// Same address bytes under the given host name, keeping any IPv6 scope.
internal fun mdnsBindAddress(address: InetAddress, hostName: String): InetAddress = when (address) {
    is Inet6Address if address.scopedInterface != null -> Inet6Address.getByAddress(
        hostName,
        address.address,
        address.scopedInterface,
    )
    is Inet6Address -> Inet6Address.getByAddress(
        hostName,
        address.address,
        address.scopeId,
    )
    else -> InetAddress.getByAddress(hostName, address.address)
}
