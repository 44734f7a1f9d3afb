/*
 * Suspendable CoroutineScope action that closes the MdnsClient given at construction and ignores
 * the scope argument.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope

/** Closes the given client. */
internal class DesktopDiscoveryServiceStartCloseClosure(
    private val client: MdnsClient,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.close()
    }
}
