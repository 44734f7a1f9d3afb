/*
 * Describes a discovered device by its service id, advertisement and endpoints.
 */
package com.fenlefen.minedrop.device

data class DiscoveredDevice(
    val serviceId: String,
    val advertisement: DeviceAdvertisement,
    val endpoints: Set<DeviceEndpoint>,
) {
    init {
        // Whitespace-only ids also fail.
        require(serviceId.isNotBlank()) { "discovery service id is empty" }
    }
}
