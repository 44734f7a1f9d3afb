/*
 * Captures one mDNS failure with its token, address and incarnation as a suspend function, so a
 * coroutine can later forward it to the service.
 */
package com.fenlefen.minedrop.desktop

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope

/** Delegates an asynchronous mDNS failure to [DesktopDiscoveryService]. */
internal class DesktopDiscoveryServiceRefreshLockedFailureClosure(
    private val service: DesktopDiscoveryService,
    private val token: Long,
    private val address: InetAddress,
    private val failure: Throwable,
    private val incarnation: Any,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope goes unused; the captured values pass through unchanged.
        service.failed(token, address, failure, incarnation)
    }
}
