/*
 * Suspendable CoroutineScope action that, when invoked, passes the captured token, address,
 * failure and incarnation unchanged to the service's failed method.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope
import java.net.InetAddress

internal class DesktopDiscoveryServiceStartFailureClosure(
    private val service: DesktopDiscoveryService,
    private val token: Long,
    private val address: InetAddress,
    private val failure: Throwable,
    private val incarnation: Any,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.failed(token, address, failure, incarnation)
    }
}
