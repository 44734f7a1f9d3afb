/*
 * Sends a listed set of assets to the peer in offer batches, then streams each accepted asset as
 * hashed chunks and waits for the peer's verdict on it. `send` offers each batch and checks that
 * the reply matches the offer key for key. It validates each decision, then calls `sendAsset`,
 * which reads the source into chunk-sized buffers, leaves out chunks the resume bitmap marks, and
 * ends with an `AssetEnd` carrying the whole-asset digest. The counters are local to `send` and
 * are reported through `publish` after each step. Source errors are wrapped as `SourceFailure` so
 * they abort only the current asset, while peer mismatches go to `rejectTransfer`.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetMeta
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Decision
import com.fenlefen.minedrop.wire.DecisionKind
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Offer
import com.fenlefen.minedrop.wire.OfferReply
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Streams source assets to the peer, following the receiver's per-asset decisions and resume bitmaps. */
object Sender {

    suspend fun send(
        channel: MessageChannel,
        source: AssetSource,
        onProgress: suspend (SendProgress) -> Unit = {},
    ): TransferStats {
        var sent = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L
        val assets = checkNotNull(source.list()) { "asset listing is not available" }
        // Yields null once any size is unknown or negative, or the sum would pass Long.MAX_VALUE;
        // null then sticks for the rest of the fold. For example, sizes 10 and 20 give 30, and 10,
        // null, 20 give null.
        val totalBytes = assets.fold(0L as Long?) { total, meta ->
            val size = meta.size
            if (total == null || size == null || size < 0 || total > Long.MAX_VALUE - size) null
            else total + size
        }

        // `extraBytes` adds the bytes sent so far in the running attempt, since `bytes` is only
        // updated after the attempt returns. For example, with bytes=100 and 30 sent in flight,
        // the stats show 130.
        suspend fun publish(
            asset: AssetMeta? = null,
            assetBytes: Long = 0L,
            extraBytes: Long = 0L,
            verifying: Boolean = false,
        ) {
            onProgress(
                SendProgress(
                    totalAssets = assets.size,
                    totalBytes = totalBytes,
                    stats = TransferStats(sent, skipped, failed, bytes + extraBytes),
                    asset = asset,
                    readBytes = assetBytes,
                    verifying = verifying,
                )
            )
        }
        publish()

        for (batch in assets.chunked(OFFER_SIZE)) {
            // A batch is refused if any declared size is negative or `chunkCount` for it exceeds
            // Int.MAX_VALUE, since chunk indexes are Ints.
            if (batch.any { it.size?.let { size -> size < 0 || chunkCount(size) > Int.MAX_VALUE } == true }) {
                channel.rejectTransfer("invalid source size")
            }
            channel.send(Offer(batch))
            val reply = channel.receiveTransfer()
            // The reply must list the same source keys in the same order, so the zip below pairs
            // each asset with its own decision.
            if (reply !is OfferReply || reply.items.size != batch.size ||
                reply.items.map { it.sourceKey } != batch.map { it.sourceKey }
            ) channel.rejectTransfer("offer reply does not match the offer")
            for ((asset, decision) in batch.zip(reply.items)) {
                validateDecision(channel, asset, decision)
                when (decision.kind) {
                    DecisionKind.SKIP -> skipped++
                    DecisionKind.REJECT_NO_SPACE -> failed++
                    else -> {
                        // Only RESUME may carry a bitmap (see validateDecision); an empty array
                        // marks no chunk as held, so every chunk is sent.
                        var bitmap = decision.haveChunks ?: ByteArray(0)
                        var sourceRetry = false
                        while (true) {
                            publish(asset)
                            val attempt = sendAsset(channel, source, asset, bitmap) { copied, sentInAttempt, verifying ->
                                publish(asset, copied, sentInAttempt, verifying)
                            }
                            bytes += attempt.bytes
                            // A corrupt result is retried once from scratch, without the resume bitmap.
                            if (attempt.status == AssetStatus.CORRUPT && !attempt.sourceFailed && !sourceRetry) {
                                sourceRetry = true
                                bitmap = ByteArray(0)
                                continue
                            }
                            // Anything but VERIFIED counts as failed, including a second CORRUPT
                            // after the one retry.
                            if (attempt.status == AssetStatus.VERIFIED) sent++ else failed++
                            break
                        }
                    }
                }
                publish()
            }
        }
        channel.send(Bye)
        return TransferStats(sent, skipped, failed, bytes)
    }

    /**
     * For RESUME, the bitmap must exist and must not end in a zero byte. When the size is known,
     * its highest marked index must also be below the chunk count. Any other kind must carry no
     * bitmap at all.
     */
    private suspend fun validateDecision(channel: MessageChannel, meta: AssetMeta, decision: Decision) {
        val bitmap = decision.haveChunks
        if (decision.kind == DecisionKind.RESUME) {
            val size = meta.size
            if (bitmap == null ||
                (bitmap.isNotEmpty() && bitmap.last() == 0.toByte()) ||
                (size != null && ChunkBitmap.highest(bitmap) >= chunkCount(size))
            ) channel.rejectTransfer("invalid resume bitmap")
        } else if (bitmap != null) {
            channel.rejectTransfer("unexpected resume bitmap")
        }
    }

    /**
     * `bytes` counts only chunk payloads actually sent, not chunks skipped through the bitmap.
     */
    private data class Attempt(
        val status: AssetStatus,
        val bytes: Long,
        val sourceFailed: Boolean = false,
    )

    /**
     * Reads the whole source even when chunks are skipped, because the whole-asset digest covers
     * every byte. It returns the peer's status for the asset.
     */
    private suspend fun sendAsset(
        ch: MessageChannel,
        source: AssetSource,
        meta: AssetMeta,
        bitmap: ByteArray,
        onProgress: suspend (copiedBytes: Long, sentBytes: Long, verifying: Boolean) -> Unit,
    ): Attempt {
        var sentBytes = 0L
        val result = try {
            SourceReader(sourceCall { checkNotNull(source.open(meta)) { "asset cannot be opened" } }).use { reader ->
                Blake2b256Stream().use { digest ->
                    // Chunks are at most 8 MiB, and no larger than the declared source size.
                    val buffer = ByteArray(
                        minOf(CHUNK_SIZE.toLong(), meta.size?.coerceAtLeast(1) ?: CHUNK_SIZE.toLong()).toInt(),
                    )
                    // For example, a declared size of 0 is coerced to 1, giving a 1-byte buffer,
                    // and a null size gives a CHUNK_SIZE buffer.
                    var copiedBytes = 0L
                    var index = 0
                    while (true) {
                        var filled = 0
                        var sourceEof = false
                        // Reads until the buffer is full or the source ends, so every chunk but
                        // the last has exactly buffer.size bytes. A read of 0, or more than was
                        // asked for, counts as a source failure.
                        while (filled < buffer.size) {
                            val read = reader.read(buffer, filled, buffer.size - filled)
                            if (read == -1) {
                                sourceEof = true
                                break
                            }
                            if (read <= 0 || read > buffer.size - filled) throw SourceFailure(
                                Exception("invalid source read count"),
                            )
                            filled += read
                        }
                        // An empty final read emits no chunk, so a zero-length source ends with
                        // index 0 and no chunks.
                        if (filled == 0) break
                        if (index == Int.MAX_VALUE) ch.rejectTransfer("source exceeds chunk index range")
                        val data = buffer.copyOf(filled)
                        // A chunk the bitmap marks still feeds the whole digest but is not sent; a
                        // null chunkHash signals that skip below.
                        val chunkHash = if (ChunkBitmap.contains(bitmap, index)) {
                            digest.update(data)
                            null
                        } else coroutineScope {
                            // The chunk's own hash is computed while the whole-asset digest is updated.
                            val wholeDigest = async { digest.update(data) }
                            val chunkDigest = Blake2b256Stream().use { chunk ->
                                chunk.update(data)
                                chunk.finish()
                            }
                            // The update is awaited before the next chunk, so the whole digest
                            // sees the chunks in order.
                            wholeDigest.await()
                            chunkDigest
                        }
                        copiedBytes += filled
                        chunkHash?.let {
                            ch.send(Chunk(meta.sourceKey, index, data, it))
                            sentBytes += filled
                        }
                        onProgress(copiedBytes, sentBytes, false)
                        index++
                        if (sourceEof) break
                    }
                    // After the loop, `index` equals the number of chunks, so a bitmap marking an
                    // index at or past it cannot match this source.
                    if (ChunkBitmap.highest(bitmap) >= index) ch.rejectTransfer("resume bitmap exceeds source length")
                    AssetEnd(meta.sourceKey, copiedBytes, index, digest.finish())
                }
            }
        } catch (failure: SourceFailure) {
            // The peer is still asked for a result after the abort. A VERIFIED status for an
            // aborted asset is refused.
            ch.send(AssetAbort(meta.sourceKey))
            return readResult(ch, meta.sourceKey).let { status ->
                if (status == AssetStatus.VERIFIED) ch.rejectTransfer("aborted asset cannot be verified")
                Attempt(status, sentBytes, sourceFailed = true)
            }
        }
        ch.send(result)
        /**
         * Reports the full copied size with `verifying` set while waiting for the peer's result.
         */
        onProgress(result.totalSize, sentBytes, true)
        return Attempt(readResult(ch, meta.sourceKey), sentBytes)
    }

    private suspend fun readResult(ch: MessageChannel, sourceKey: String): AssetStatus {
        val reply = ch.receiveTransfer()
        if (reply !is AssetResult || reply.sourceKey != sourceKey) ch.rejectTransfer("unexpected asset result")
        return reply.status
    }

    /**
     * Turns any source exception into SourceFailure, except CancellationException, which is
     * rethrown so coroutine cancellation is not mistaken for a source error.
     */
    private inline fun <T> sourceCall(block: () -> T): T {
        try {
            return block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw SourceFailure(error)
        }
    }

    private class SourceFailure(cause: Exception) : Exception("asset source failed", cause)

    /**
     * Every read and close passes through sourceCall, so failures, including those from close
     * inside `use`, reach the SourceFailure catch in sendAsset.
     */
    private class SourceReader(private val reader: AssetReader) : AssetReader {
        override suspend fun read(buf: ByteArray, off: Int, len: Int): Int = sourceCall { reader.read(buf, off, len) }
        override fun close() = sourceCall { reader.close() }
    }
}
