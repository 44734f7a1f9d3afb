package com.fenlefen.minedrop.device

import kotlinx.coroutines.flow.StateFlow

/** Looks up discovered devices by service id ("mdns:" + identity hint). */
interface DeviceDirectory {
    val state: StateFlow<DiscoveryState>

    /**
     * A null result means no device was found under this id.
     */
    suspend fun resolve(serviceId: String): DiscoveredDevice?
}
