/*
 * Writes one received chunk to the sink and records its digest. If free space runs short, it flags
 * IO_ERROR through the shared failure reference instead.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Msg
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class ReceiverReceiveAssetClosure(
    private val sink: AssetSink,
    private val message: Msg,
    private val failure: AtomicReference<AssetStatus?>,
    private val plan: Receiver.Plan,
    private val store: Store,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Fails with ClassCastException unless message is a Chunk.
        message as Chunk
        // Keep 64 MiB of headroom beyond the chunk being written.
        if (sink.usableSpace() < SPACE_RESERVE + message.data.size) {
            failure.set(AssetStatus.IO_ERROR)
            return
        }
        // The data is written before its row is stored, so a failed write leaves no chunk record.
        sink.writeChunk(plan.id, message.index, message.data)
        store.upsertChunk(plan.id, message.index, message.digest)
    }
}
