/*
 * Singleton MdnsFactory whose open builds a JmDnsClient bound to one address, passing the
 * resolved, removed and failed callbacks through unchanged.
 */
package com.fenlefen.minedrop.desktop

import java.net.InetAddress

/** [MdnsFactory] that opens a [JmDnsClient]. */
internal object DesktopDiscoveryServiceFactoryClosure : MdnsFactory {
    override fun open(
        address: InetAddress,
        resolved: (MdnsRecord) -> Unit,
        removed: (String) -> Unit,
        failed: (Throwable) -> Unit,
    ) = JmDnsClient(address, resolved, removed, failed)
}
