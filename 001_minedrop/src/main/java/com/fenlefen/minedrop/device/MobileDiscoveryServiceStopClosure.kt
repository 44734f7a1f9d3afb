/*
 * Stops discovery. Incrementing the generation makes any resolve still in flight return null. The
 * session, own hint, published advertisement and records are cleared before the session is closed,
 * and the finally block sets STOPPED even if close throws.
 */
package com.fenlefen.minedrop.device

import kotlinx.coroutines.CoroutineScope

internal class MobileDiscoveryServiceStopClosure(
    private val service: MobileDiscoveryService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.generation += 1
        val active = service.session
        service.session = null
        service.ownHint = null
        service.published = null
        service.records.clear()
        try {
            active?.close()
        } finally {
            service.mutableState.value = DiscoveryState(status = DiscoveryStatus.STOPPED)
        }
    }
}
