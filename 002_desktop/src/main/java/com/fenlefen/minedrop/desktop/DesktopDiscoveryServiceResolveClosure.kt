package com.fenlefen.minedrop.desktop

import java.net.InetAddress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves every known record in parallel; a record that no longer resolves is
 * removed only if it has not been observed again since [known] was taken.
 */
internal class DesktopDiscoveryServiceResolveClosure(
    private val known: List<Pair<Pair<InetAddress, String>, Long>>,
    private val service: DesktopDiscoveryService,
) : suspend (CoroutineScope) -> List<Unit> {
    /**
     * Starts one IO task per snapshot entry. An empty snapshot starts none and yields an empty
     * list, and awaitAll throws as soon as any task fails.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Unit> = known.map { (key, observedSequence) ->
        scope.async(Dispatchers.IO) {
            val (address, name) = key
            // A client closed or replaced since the snapshot was taken skips resolving that
            // record.
            val client = service.clients[address] ?: return@async
            val record = client.resolve(name)
            if (record == null) {
                // The check and removal share the records lock so no new observation can land
                // between them.
                synchronized(service.recordsLock) {
                    // A missing observation gives a null sequence, which never equals the
                    // snapshot's, so that record is left alone.
                    val observation = service.observations[key]
                    // A changed sequence means the record was seen again after the snapshot, so it
                    // stays.
                    if (observation?.sequence == observedSequence) {
                        // Removal uses the generation read at this moment, not one taken with the
                        // snapshot.
                        service.remove(service.generation, address, name)
                    }
                }
            } else {
                // A successful resolve counts as a fresh observation under the generation read
                // now.
                service.observe(service.generation, address, record)
            }
            // Each task yields Unit, so awaitAll returns one entry per known record.
            Unit
        }
    }.awaitAll()
}
