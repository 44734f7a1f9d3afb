/*
 * Wraps the top-level discoveryAddresses function as a singleton function object that returns the
 * addresses it lists.
 */
package com.fenlefen.minedrop.desktop

import java.net.InetAddress

/** Function reference to [discoveryAddresses]. */
internal object DesktopDiscoveryServiceAddressesClosure : () -> List<InetAddress> {
    override fun invoke(): List<InetAddress> = discoveryAddresses()
}
