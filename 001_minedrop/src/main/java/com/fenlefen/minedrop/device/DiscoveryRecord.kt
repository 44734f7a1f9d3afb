/*
 * Carries a found device's key, advertisement and endpoint set.
 */
package com.fenlefen.minedrop.device

data class DiscoveryRecord(
    val key: String,
    val advertisement: DeviceAdvertisement,
    val endpoints: Set<DeviceEndpoint>,
)
