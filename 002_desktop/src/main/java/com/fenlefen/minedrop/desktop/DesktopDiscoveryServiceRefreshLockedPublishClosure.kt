/*
 * Suspendable CoroutineScope action that publishes the captured DeviceAdvertisement through the
 * captured MdnsClient. Each invoke publishes the same pair again.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceAdvertisement

import kotlinx.coroutines.CoroutineScope

/** Publishes the local advertisement through the given client. */
internal class DesktopDiscoveryServiceRefreshLockedPublishClosure(
    private val client: MdnsClient,
    private val local: DeviceAdvertisement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.publish(local)
    }
}
