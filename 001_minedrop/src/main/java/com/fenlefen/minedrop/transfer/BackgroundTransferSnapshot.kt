/*
 * Pairs a device identity with its background transfer permissions and derives whether any exist
 * and which distinct peers they involve.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

internal class BackgroundTransferSnapshot internal constructor(
    internal val identity: DeviceIdentity,
    internal val permissions: List<BackgroundTransferPermission>,
) {
    val hasTransfers: Boolean
        get() = permissions.isNotEmpty()

    val peers: Set<DeviceIdentity>
        get() = permissions.map { it.peer }.toSet()
}
