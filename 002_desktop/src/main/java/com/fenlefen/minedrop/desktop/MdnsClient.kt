/*
 * Publishes this device's advertisement and resolves peer service names to records.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceAdvertisement

internal interface MdnsClient : AutoCloseable {
    fun publish(advertisement: DeviceAdvertisement)
    fun resolve(name: String): MdnsRecord?
}
