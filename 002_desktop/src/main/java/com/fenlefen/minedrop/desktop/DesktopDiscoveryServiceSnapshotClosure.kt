/*
 * Comparator that casts both arguments to DiscoveredDevice and orders them by serviceId.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DiscoveredDevice

import kotlin.comparisons.compareValues

/** Orders discovered devices by service id. */
class DesktopDiscoveryServiceSnapshotClosure<T> : Comparator<T> {
    /**
     * compareValues sorts a null serviceId first, and an argument that is not a DiscoveredDevice
     * throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as DiscoveredDevice).serviceId, (b as DiscoveredDevice).serviceId)
}
