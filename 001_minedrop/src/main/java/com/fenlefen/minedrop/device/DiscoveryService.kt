/*
 * Extends DeviceDirectory with a suspending lifecycle: start with an advertisement, update it,
 * stop.
 */
package com.fenlefen.minedrop.device

interface DiscoveryService : DeviceDirectory {
    suspend fun start(advertisement: DeviceAdvertisement)
    suspend fun update(advertisement: DeviceAdvertisement)
    suspend fun stop()

    companion object {
        // Service type in DNS-SD form.
        const val SERVICE_TYPE = "_minedrop._tcp"
    }
}
