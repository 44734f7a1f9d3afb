/*
 * Finalizes one received asset through the sink and records the outcome in the store. When an
 * earlier verified copy with the same content still exists, that copy is reused instead of the new
 * file.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetStatus
import kotlinx.coroutines.CoroutineScope

internal class ReceiverFinalizeClosure(
    private val sink: AssetSink,
    private val plan: Receiver.Plan,
    private val peer: Peer,
    private val end: AssetEnd,
    private val store: Store,
) : suspend (CoroutineScope) -> Receiver.Outcome {
    override suspend fun invoke(scope: CoroutineScope): Receiver.Outcome =
        when (val final = sink.finalize(plan.id, peer.name, plan.meta, end.totalSize, end.digest)) {
            is FinalizeResult.Verified -> {
                // Reuse an already verified copy with the same digest and size if it is still on disk.
                val prior = store.verifiedByDigestSize(end.digest, end.totalSize, plan.id)
                // A prior row only counts if its file is still present through the sink.
                val priorFinal = prior?.rel_path?.takeIf { sink.exists(it) }
                val resultPath = priorFinal ?: final.relPath
                // For example, if the new file lands at path B but a verified copy sits at A, B is
                // deleted and A is recorded. When both paths match, nothing is deleted.
                if (priorFinal != null && final.relPath != priorFinal) {
                    sink.deleteFinal(final.relPath)
                }
                store.markVerified(plan.id, end.digest, end.totalSize, resultPath)
                Receiver.Outcome(AssetStatus.VERIFIED, resultPath)
            }

            FinalizeResult.Corrupt -> Receiver.Outcome(AssetStatus.CORRUPT)
            FinalizeResult.IoError -> Receiver.Outcome(AssetStatus.IO_ERROR)
        }
}
