/*
 * Receives assets from a peer over a MessageChannel. Each Offer batch is validated, approved and
 * turned into per-asset plans, and the batch is answered with one Decision per asset. The accepted
 * assets are then streamed in as chunks in batch order, and this repeats until the peer sends Bye.
 * prepare decides whether an asset is skipped, resumed from stored chunks that still hash
 * correctly, rejected for lack of space, or started fresh. receiveAsset checks each chunk's order,
 * size and digest, and finalize completes an asset once AssetEnd shows it is whole. A Plan's sizes
 * map is the shared state: prepare fills it, receiveAsset adds each written chunk, and a corrupt
 * result clears it before the retry.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetMeta
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.AssetStatus.CORRUPT
import com.fenlefen.minedrop.wire.AssetStatus.IO_ERROR
import com.fenlefen.minedrop.wire.AssetStatus.VERIFIED
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Decision
import com.fenlefen.minedrop.wire.DecisionKind.NEW
import com.fenlefen.minedrop.wire.DecisionKind.REJECT_NO_SPACE
import com.fenlefen.minedrop.wire.DecisionKind.RESUME
import com.fenlefen.minedrop.wire.DecisionKind.SKIP
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Offer
import com.fenlefen.minedrop.wire.OfferReply
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Receiver {
    /**
     * Runs the same conversation as receiveWithApproval, with ReceiverReceiveClosure supplied as
     * the approval step.
     */
    suspend fun receive(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        onProgress: (ReceiveProgress) -> Unit = {},
        onEvent: (ReceiveEvent) -> Unit = {},
    ) = receiveWithApproval(channel, store, sink, peer, ReceiverReceiveClosure(), onProgress, onEvent)

    /**
     * Runs one transfer conversation until the peer sends [Bye].
     */
    suspend fun receiveWithApproval(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        approveOffer: suspend (List<AssetMeta>) -> Boolean,
        onProgress: (ReceiveProgress) -> Unit = {},
        onEvent: (ReceiveEvent) -> Unit = {},
    ) {
        // These are running totals for progress; bytes grows only for chunks written in this
        // conversation, so resumed chunks are not counted.
        var offered = 0
        var sent = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L
        fun publish(fileName: String? = null) =
            onProgress(ReceiveProgress(offered, TransferStats(sent, skipped, failed, bytes), fileName))
        publish()
        while (true) {
            val offer = channel.receiveTransfer()
            if (offer == Bye) return
            // rejectTransfer never returns normally, which is what lets offer be used as an Offer
            // from here on.
            if (offer !is Offer) channel.rejectTransfer("expected an offer or Bye")
            // An offer is refused when it is empty or larger than OFFER_SIZE, repeats a sourceKey,
            // or declares a negative size or one whose chunk count does not fit an Int; a null
            // size passes.
            if (offer.batch.size !in 1..OFFER_SIZE ||
                offer.batch.map { it.sourceKey }.toSet().size != offer.batch.size ||
                offer.batch.any { meta ->
                    meta.size?.let { it < 0 || chunkCount(it) > Int.MAX_VALUE } == true
                }) channel.rejectTransfer("invalid offer")
            if (!approveOffer(offer.batch.toList())) channel.rejectTransfer("transfer was declined")
            offered += offer.batch.size
            publish()
            // Plans are built one after another on the IO dispatcher in batch order, so the
            // reply's decisions line up with the offered assets.
            val plans = offer.batch.map { meta ->
                withContext(Dispatchers.IO, ReceiverReceiveWithApprovalPlansClosure(meta, store, sink, peer))
            }
            plans.forEach { plan ->
                when (plan.decision.kind) {
                    // RESUME reports how many verified chunks are already held; NEW is not tallied
                    // until its transfer ends.
                    RESUME -> onEvent(ReceiveEvent.Resumed(plan.meta.sourceKey, plan.sizes.size))
                    REJECT_NO_SPACE -> {
                        failed++
                        onEvent(ReceiveEvent.Rejected(plan.meta.sourceKey))
                    }
                    SKIP -> skipped++
                    else -> Unit
                }
            }
            publish()
            channel.send(OfferReply(plans.map { it.decision }))
            // Assets are read in batch order, and skipped or space-rejected assets have no data
            // phase.
            plans.forEach { plan ->
                if (plan.decision.kind == SKIP || plan.decision.kind == REJECT_NO_SPACE) return@forEach
                var attempt = 0
                while (true) {
                    val result = receiveAsset(channel, store, sink, peer, plan) { count ->
                        bytes += count
                        publish(plan.meta.fileName)
                    }
                    // After corruption the stored progress is discarded and sizes is emptied, so a
                    // retry starts again at chunk 0.
                    if (result.status == CORRUPT) {
                        withContext(Dispatchers.IO, ReceiverReceiveWithApprovalClosure(store, plan, sink))
                        plan.sizes.clear()
                    }
                    channel.send(AssetResult(plan.meta.sourceKey, result.status))
                    onEvent(ReceiveEvent.Result(plan.meta.sourceKey, result.status, result.relPath))
                    // A corrupt asset that was not aborted gets one more attempt.
                    if (result.status == CORRUPT && !result.aborted && attempt++ == 0) continue
                    if (result.status == VERIFIED) sent++ else failed++
                    publish()
                    break
                }
            }
        }
    }

    internal fun prepare(meta: AssetMeta, store: Store, sink: AssetSink, peer: Peer): Plan {
        val existing = store.assetByKey(peer.id, meta.sourceKey)
        // Skip only when the asset was verified earlier and its file still exists in the sink.
        if (existing?.state == "VERIFIED" && existing.rel_path?.let { sink.exists(it) } == true)
            return Plan(meta, Decision(meta.sourceKey, SKIP))
        val sizes = linkedMapOf<Int, Int>()
        existing?.let { asset ->
            store.chunksForAsset(asset.id).forEach { row ->
                val index = row.idx.toInt()
                // Example: with a declared size of two and a half chunks, index 2 expects half a
                // chunk and index 3 expects 0, so the row for index 3 is dropped.
                val offset = index.toLong() * CHUNK_SIZE
                // Expected length of this chunk under the declared size.
                val expected = meta.size?.let { minOf(CHUNK_SIZE.toLong(), it - offset).coerceAtLeast(0L).toInt() }
                    ?: CHUNK_SIZE
                // The check row.idx == index.toLong() catches an index that toInt truncated. A
                // stored chunk is kept only if it reads back at the expected length and its hash
                // still matches the recorded digest; otherwise its row is deleted.
                val data = if (index >= 0 && row.idx == index.toLong() && expected > 0) sink.readChunk(asset.id, index, expected) else null
                if (data != null && data.size == expected && Blake2b.hash256(data).contentEquals(row.digest)) {
                    sizes[index] = expected
                } else store.deleteChunk(asset.id, index)
            }
            // If nothing survived, all chunk rows and the partial data are cleared and the asset
            // falls through to the space check as new; otherwise the kept indices are sent as a
            // bitmap.
            if (sizes.isEmpty()) { store.deleteChunks(asset.id); sink.deletePartial(asset.id) }
            else return Plan(meta, Decision(meta.sourceKey, RESUME, ChunkBitmap.encode(sizes.keys)), asset.id, sizes)
        }
        val declared = meta.size
        if (declared != null) {
            val space = sink.usableSpace()
            // Example: with 100 bytes usable and a reserve of 10, a declared size of up to 90 is
            // accepted; an unknown size is never rejected here.
            if (space < SPACE_RESERVE || declared > space - SPACE_RESERVE)
                return Plan(meta, Decision(meta.sourceKey, REJECT_NO_SPACE))
        }
        val asset = store.upsertPartialAsset(peer.id, meta.sourceKey, meta.fileName, meta.createdAt, meta.size)
        // The Plan id is the stored asset id; SKIP and REJECT_NO_SPACE plans keep the default of
        // 0.
        return Plan(meta, Decision(meta.sourceKey, NEW), asset.id)
    }

    /**
     * Reads one asset's messages until AssetEnd or AssetAbort arrives and returns its Outcome.
     */
    private suspend fun receiveAsset(
        channel: MessageChannel,
        store: Store,
        sink: AssetSink,
        peer: Peer,
        plan: Plan,
        onChunk: (Int) -> Unit,
    ): Outcome {
        val declaredSize = plan.meta.size
        var expectedIndex = 0
        // Reading starts at the first index not already held, so held chunks {0, 1, 3} give 2.
        while (plan.sizes.containsKey(expectedIndex)) expectedIndex++
        var runningTotal = plan.sizes.values.sumOf { it.toLong() }
        var shortChunkSeen = false
        // status is passed into the write closure; once it is set, the asset has failed and later
        // chunks are drained after only the sourceKey check.
        val status = AtomicReference<AssetStatus?>(null)
        while (true) {
            when (val msg = channel.receiveTransfer()) {
                is Chunk -> {
                    if (msg.sourceKey != plan.meta.sourceKey) channel.rejectTransfer("chunk for an inactive asset")
                    if (status.get() != null) continue
                    // Chunks must arrive at exactly the expected index, be 1 to CHUNK_SIZE bytes,
                    // not follow a short chunk, and stay within the declared chunk count; any
                    // breach rejects the whole transfer.
                    if (
                        msg.index != expectedIndex || msg.index == Int.MAX_VALUE ||
                        msg.data.isEmpty() || msg.data.size > CHUNK_SIZE || shortChunkSeen ||
                        (declaredSize != null && msg.index >= chunkCount(declaredSize))
                    ) channel.rejectTransfer("invalid chunk index or size")
                    // Every chunk before the last one must have the full chunk size.
                    if (declaredSize != null && msg.index < chunkCount(declaredSize) - 1 && msg.data.size != CHUNK_SIZE)
                        channel.rejectTransfer("short intermediate chunk")
                    // Unlike the structural errors above, a digest mismatch or overrunning the
                    // declared size only marks this asset CORRUPT.
                    val authentic = Blake2b.hash256(msg.data).contentEquals(msg.digest) &&
                        (declaredSize == null || runningTotal + msg.data.size <= declaredSize)
                    if (!authentic) status.set(CORRUPT) else {
                        try {
                            withContext(Dispatchers.IO, ReceiverReceiveAssetClosure(sink, msg, status, plan, store))
                        } catch (error: CancellationException) {
                            throw error
                        } catch (_: Exception) { status.set(IO_ERROR) }
                        if (status.get() == null) {
                            onChunk(msg.data.size)
                            plan.sizes[msg.index] = msg.data.size
                            runningTotal += msg.data.size
                            shortChunkSeen = msg.data.size < CHUNK_SIZE
                            // After an accepted chunk, expectedIndex jumps past resumed chunks;
                            // with {3, 4} held, accepting 2 moves it to 5.
                            expectedIndex++
                            while (plan.sizes.containsKey(expectedIndex)) expectedIndex++
                        }
                    }
                }
                is AssetAbort -> {
                    if (msg.sourceKey != plan.meta.sourceKey) channel.rejectTransfer("abort for an inactive asset")
                    // aborted = true stops the caller from retrying, and with no earlier failure
                    // the result is IO_ERROR.
                    return Outcome(status.get() ?: IO_ERROR, aborted = true)
                }
                is AssetEnd -> {
                    if (msg.sourceKey != plan.meta.sourceKey) channel.rejectTransfer("end for an inactive asset")
                    status.get()?.let { return Outcome(it) }
                    // Keys are unique and never negative, so these checks mean the held keys are
                    // exactly 0 to chunkCount minus 1 and their lengths add up to totalSize.
                    val structurallyComplete = msg.totalSize >= 0 && msg.chunkCount >= 0 &&
                        chunkCount(msg.totalSize) == msg.chunkCount.toLong() && plan.sizes.size == msg.chunkCount &&
                        runningTotal == msg.totalSize && !plan.sizes.keys.any { it >= msg.chunkCount } &&
                        msg.digest.size == 32
                    if (!structurallyComplete) return Outcome(CORRUPT)
                    return finalize(store, sink, peer, plan, msg)
                }
                else -> channel.rejectTransfer("expected asset data or termination")
            }
        }
    }

    /**
     * Completes a whole asset on the IO dispatcher; any failure other than cancellation yields
     * IO_ERROR.
     */
    private suspend fun finalize(
        store: Store, sink: AssetSink, peer: Peer, plan: Plan, end: AssetEnd,
    ): Outcome = try {
        withContext(Dispatchers.IO, ReceiverFinalizeClosure(sink, plan, peer, end, store))
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) { Outcome(IO_ERROR) }

    /**
     * sizes maps each held chunk index to its byte length and changes while the asset is received.
     */
    internal class Plan(
        val meta: AssetMeta,
        val decision: Decision,
        val id: Long = 0,
        val sizes: MutableMap<Int, Int> = linkedMapOf(),
    )
    /**
     * relPath is reported in the Result event, and aborted suppresses the retry of a corrupt
     * asset.
     */
    internal data class Outcome(val status: AssetStatus, val relPath: String? = null, val aborted: Boolean = false)
}
