/*
 * Suspendable CoroutineScope action that closes the MdnsClient captured at construction and
 * ignores the scope it receives.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope

/** Closes the given client. */
internal class DesktopDiscoveryServiceFailedClosure(
    private val client: MdnsClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.close()
    }
}
