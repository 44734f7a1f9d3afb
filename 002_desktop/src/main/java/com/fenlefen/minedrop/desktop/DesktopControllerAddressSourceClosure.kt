/*
 * Supplies the machine's current network addresses on each call by delegating to
 * networkAddresses().
 */
package com.fenlefen.minedrop.desktop

internal object DesktopControllerAddressSourceClosure : () -> List<NetworkAddress> {
    override fun invoke(): List<NetworkAddress> = networkAddresses()
}
