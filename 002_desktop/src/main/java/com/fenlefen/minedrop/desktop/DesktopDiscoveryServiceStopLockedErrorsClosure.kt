package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Closes every client in parallel on the IO dispatcher and collects the failures.
internal class DesktopDiscoveryServiceStopLockedErrorsClosure(
    private val closing: List<MdnsClient>,
) : suspend (CoroutineScope) -> List<Throwable> {
    /**
     * Each close runs in its own async and catches its own exception, so one failing client never
     * stops the others closing; an empty list gives no errors.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Throwable> =
        closing.map { client ->
            scope.async(Dispatchers.IO) { runCatching { client.close() }.exceptionOrNull() }
        }.awaitAll().filterNotNull()
}
