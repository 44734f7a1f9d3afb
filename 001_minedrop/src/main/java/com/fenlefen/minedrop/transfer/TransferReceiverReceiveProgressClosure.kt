/*
 * Runs once per received chunk of one entry, adding its byte count and reporting progress. The
 * shared references must be non-null before invoke, or the !! calls throw.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import java.util.concurrent.atomic.AtomicReference

internal class TransferReceiverReceiveProgressClosure(
    private val bytes: AtomicReference<Long?>,
    private val peak: AtomicReference<Long?>,
    private val logical: AtomicReference<Long?>,
    private val chunks: Map<Int, TransferChunkCheckpoint>,
    private val onProgress: suspend (TransferProgress) -> Unit,
    private val processed: AtomicReference<Int?>,
    private val entry: TransferEntry,
) : suspend (Int) -> Unit {
    override suspend fun invoke(count: Int) {
        // The raw byte total grows by every chunk, but the reported figure is logical plus all
        // checkpoint sizes, e.g. 1000 plus 200 and 300 gives 1500.
        bytes.set(bytes.get()!! + count.toLong())
        // Reported progress never moves backwards.
        peak.set(maxOf(peak.get()!!, logical.get()!! + chunks.values.sumOf { it.size.toLong() }))
        onProgress(TransferProgress(peak.get()!!, processed.get()!!, entry.id))
    }
}
