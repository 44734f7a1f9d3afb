/*
 * Suspendable CoroutineScope action that publishes the captured DeviceAdvertisement through the
 * captured MdnsClient and leaves the scope argument unused.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceAdvertisement

import kotlinx.coroutines.CoroutineScope

/** Publishes the local advertisement through the given client. */
internal class DesktopDiscoveryServiceStartPublishClosure(
    private val client: MdnsClient,
    private val local: DeviceAdvertisement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.publish(local)
    }
}
