/*
 * Republishes a changed advertisement through begin. check throws IllegalStateException unless
 * discovery is running and its own hint equals the new advertisement's hint.
 */
package com.fenlefen.minedrop.device

import kotlinx.coroutines.CoroutineScope

internal class MobileDiscoveryServiceUpdateClosure(
    private val service: MobileDiscoveryService,
    private val advertisement: DeviceAdvertisement,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        check(service.session != null && service.ownHint == advertisement.identityHint) { "discovery is not running for this identity" }
        service.begin(advertisement.identityHint, advertisement)
    }
}
