/*
 * Sends an approved transfer's entries to the receiver as digest-checked chunks and records the
 * outcome in the store's transfer journal. send opens a journal job, marks it approved and
 * transferring, runs sendApproved, then writes each item's saved path and result before marking
 * the job completed. sendApproved reads the receiver's plan, skips entries that already have a
 * result, and resumes the rest from their checkpoints through sendEntry. It then checks the final
 * completion message against each entry's acknowledgement before sending Bye. The expected message
 * order is plan, then per entry its chunks and one end or abort answered by one AssetResult, then
 * TransferFinished.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.AssetStatus
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferEntryAbort
import com.fenlefen.minedrop.wire.TransferEntryState
import com.fenlefen.minedrop.wire.TransferFinished
import com.fenlefen.minedrop.wire.TransferReady

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object TransferSender {
    /**
     * Checkpoint index i covers bytes from i times this size, so validateChunks and sendEntry's
     * chunking must agree on it.
     */
    private const val CHUNK_SIZE = 8 * 1024 * 1024

    suspend fun send(
        approved: ApprovedTransfer,
        source: TransferSource,
        store: Store,
        onProgress: suspend (TransferProgress) -> Unit = {},
    ): TransferReport {
        require(approved.direction == TransferDirection.SEND) { "send permission required" }
        approved.validate(approved.remoteIdentity, source.content.manifest)
        val journal = store.transfers
        // The job exists before any network exchange, so a failure during sending still has a job
        // for the failure closure to update.
        val job = journal.begin(
            source.content.manifest,
            approved.remoteIdentity,
            TransferDirection.SEND,
            sources = source.content.sources,
        )
        journal.approve(job.id, approved)
        journal.state(job.id, TransferJobState.TRANSFERRING)
        return try {
            val report = sendApproved(approved, source, onProgress)
            report.items.forEach { item ->
                item.savedPath?.let { journal.path(job.id, item.entryId, it) }
                journal.result(job.id, item)
            }
            journal.state(job.id, TransferJobState.COMPLETED)
            report
        } catch (failure: Throwable) {
            withContext(NonCancellable, TransferSenderSendFailureClosure(failure, journal, job))
            throw failure
        }
    }

    private suspend fun sendApproved(
        approved: ApprovedTransfer,
        source: TransferSource,
        onProgress: suspend (TransferProgress) -> Unit,
    ): TransferReport {
        require(approved.direction == TransferDirection.SEND) { "send permission required" }
        approved.validate(approved.remoteIdentity, source.content.manifest)
        val manifest = source.content.manifest
        val binding = TransferBinding.of(manifest)
        val channel = approved.channel
        val plan = channel.receiveTransfer()
        // rejectTransfer does not return, so after this check plan is known to be a TransferReady
        // bound to this manifest.
        if (plan !is TransferReady || plan.binding != binding) channel.rejectTransfer("expected transfer receive plan")
        val plannedIds = plan.items.map(TransferEntryState::entryId).toSet()
        // The size check catches duplicates that the set comparison misses: for manifest a, b and
        // plan items a, a, b the sets match but 3 differs from 2.
        if (plannedIds != manifest.entries.map(TransferEntry::id).toSet() || plan.items.size != manifest.entries.size) {
            channel.rejectTransfer("receive plan does not match manifest")
        }
        val planned = plan.items.associateBy(TransferEntryState::entryId)
        val results = mutableMapOf<String, AssetStatus>()
        var sentBytes = 0L
        // These counters are held in references handed to the progress closure, so it and this
        // loop share the same values.
        val processed = AtomicReference<Int?>(0)
        val completedBytes = AtomicReference<Long?>(0L)
        val lastProgressBytes = AtomicReference<Long?>(0L)
        manifest.entries.forEach { entry ->
            val current = planned.getValue(entry.id)
            val receiveResult = current.result
            // An entry the receiver already finished is not resent; its reported bytes count as
            // completed.
            if (receiveResult != null) {
                channel.validateResult(entry, receiveResult)
                // Every non-verified final status maps to IO_ERROR; RETRYABLE was already rejected
                // by validateResult.
                results[entry.id] = if (receiveResult.status == TransferItemStatus.VERIFIED) {
                    AssetStatus.VERIFIED
                } else {
                    AssetStatus.IO_ERROR
                }
                completedBytes.set(completedBytes.get()!! + receiveResult.bytes)
            } else {
                // A folder can only be skipped through a receive result; it has no chunk resume
                // path.
                if (entry.kind == TransferContentKind.FOLDER) {
                    channel.rejectTransfer("folder is missing its receive result")
                }
                channel.validateChunks(entry, current.chunks)
                var resumeFrom = current.chunks
                var attempt = 0
                while (true) {
                    val outcome = sendEntry(
                        channel,
                        source,
                        entry,
                        resumeFrom,
                        TransferSenderSendApprovedProgressClosure(lastProgressBytes, completedBytes, onProgress, processed, entry),
                    )
                    sentBytes += outcome.sent
                    // A corrupt entry is resent once from the start, without the receiver's checkpoints.
                    if (outcome.status == AssetStatus.CORRUPT && !outcome.aborted && attempt++ == 0) {
                        resumeFrom = emptyList()
                        continue
                    }
                    results[entry.id] = outcome.status
                    // Only the final attempt's read bytes, which include skipped retained chunks,
                    // count as completed, while sentBytes adds up every attempt.
                    completedBytes.set(completedBytes.get()!! + outcome.read)
                    break
                }
            }
            processed.set(processed.get()!! + 1)
            // Taking the maximum keeps reported progress from moving backward after the closure
            // reported higher mid-entry values.
            lastProgressBytes.set(maxOf(lastProgressBytes.get()!!, completedBytes.get()!!))
            onProgress(TransferProgress(lastProgressBytes.get()!!, processed.get()!!))
        }
        val completion = channel.receiveTransfer()
        if (completion !is TransferFinished ||
            completion.binding != binding ||
            completion.items.size != manifest.entries.size ||
            completion.items.map(TransferItemResult::entryId).toSet() != results.keys
        ) {
            channel.rejectTransfer("invalid transfer completion")
        }
        completion.items.forEach { item ->
            val entry = manifest.entries.first { it.id == item.entryId }
            channel.validateResult(entry, item)
            // The completion may change a failure status, but it must agree with the entry
            // acknowledgement on whether the entry is verified.
            if ((item.status == TransferItemStatus.VERIFIED) !=
                (results.getValue(entry.id) == AssetStatus.VERIFIED)
            ) {
                channel.rejectTransfer("completion contradicts entry acknowledgement")
            }
        }
        channel.send(Bye)
        // The report pairs the receiver's final items with the bytes actually transmitted, which
        // exclude retained chunks.
        return TransferReport(completion.items, sentBytes)
    }

    private suspend fun sendEntry(
        channel: com.fenlefen.minedrop.wire.MessageChannel,
        source: TransferSource,
        entry: TransferEntry,
        resumeFrom: List<TransferChunkCheckpoint>,
        onProgress: suspend (Long) -> Unit,
    ): Attempt {
        var index = 0
        var sent = 0L
        var read = 0L
        val retained = resumeFrom.associateBy(TransferChunkCheckpoint::index)
        val end = try {
            source.open(entry.id).use { input ->
                Blake2b256Stream().use { digest ->
                    val buffer = ByteArray(minOf(CHUNK_SIZE.toLong(), entry.size?.coerceAtLeast(1) ?: CHUNK_SIZE.toLong()).toInt())
                    while (true) {
                        var offset = 0
                        var exhausted = false
                        // The buffer is filled fully unless the stream ends, so short reads do not
                        // shift chunk boundaries away from the checkpoint indices.
                        while (offset < buffer.size) {
                            val count = input.read(buffer, offset, buffer.size - offset)
                            if (count == -1) {
                                exhausted = true
                                break
                            }
                            offset += count
                        }
                        // An empty source sends no chunks and ends with a chunk count of 0.
                        if (offset == 0) break
                        if (index == Int.MAX_VALUE) {
                            throw ContentAccessException(ContentAccessFailure.IO_ERROR, "source exceeds chunk range")
                        }
                        val data = buffer.copyOf(offset)
                        // The closure gets both the running whole-entry digest and this chunk's
                        // bytes, and returns the digest sent with the chunk and compared against
                        // checkpoints.
                        val chunkDigest = coroutineScope(TransferSenderSendEntryDigestClosure(digest, data))
                        val retainedChunk = retained[index]
                        // A checkpoint kept by the receiver must match the reread chunk in size
                        // and hex digest; otherwise the source changed since the earlier attempt.
                        if (retainedChunk != null &&
                            (retainedChunk.size != offset || retainedChunk.digest != chunkDigest.toHexString())
                        ) {
                            throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "resumed source chunk changed")
                        }
                        // Only chunks the receiver lacks are sent and counted in sent, but every
                        // chunk is read, hashed and counted in read.
                        if (retainedChunk == null) {
                            channel.send(
                                Chunk(
                                    entry.id,
                                    index,
                                    data,
                                    chunkDigest,
                                ),
                            )
                            sent += offset
                        }
                        read += offset
                        onProgress(read)
                        index += 1
                        if (exhausted) break
                    }
                    // A checkpoint at or past the final chunk count means the source shrank:
                    // checkpoints 0 to 4 with a source now yielding 3 chunks fail here.
                    if (retained.keys.any { it >= index }) {
                        throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "resumed source became shorter")
                    }
                    AssetEnd(entry.id, read, index, digest.finish())
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // Protocol and transport failures end the whole transfer instead of aborting one entry.
            if (failure is ProtocolViolation || failure is RemoteTransferError || failure is TransportException) {
                throw failure
            }
            // Source changes and revoked or unavailable access keep their meaning; any other local
            // failure is reported as IO_ERROR.
            val reason = when ((failure as? ContentAccessException)?.reason) {
                ContentAccessFailure.SOURCE_CHANGED -> TransferFailure.SOURCE_CHANGED
                ContentAccessFailure.ACCESS_REVOKED,
                ContentAccessFailure.UNAVAILABLE,
                -> TransferFailure.ACCESS_REVOKED
                else -> TransferFailure.IO_ERROR
            }
            channel.send(TransferEntryAbort(entry.id, reason))
            // The receiver still answers an abort with one result, which must be read to keep the
            // message order aligned.
            val received = channel.result(entry.id)
            return if (received == AssetStatus.VERIFIED) {
                channel.rejectTransfer("aborted entry was reported verified")
            } else {
                Attempt(received, sent, read, aborted = true)
            }
        }
        channel.send(end)
        return Attempt(channel.result(entry.id), sent, read)
    }

    /**
     * The next message must be the AssetResult for this exact entry; anything else ends the
     * transfer.
     */
    private suspend fun com.fenlefen.minedrop.wire.MessageChannel.result(id: String): AssetStatus =
        when (val message = receiveTransfer()) {
            is AssetResult -> if (message.sourceKey == id) message.status else rejectTransfer("unexpected entry result")
            else -> rejectTransfer("unexpected entry result")
        }

    private suspend fun com.fenlefen.minedrop.wire.MessageChannel.validateChunks(
        entry: TransferEntry,
        chunks: List<TransferChunkCheckpoint>,
    ) {
        // Each checkpoint's size must equal the bytes left from its start, capped at CHUNK_SIZE:
        // for a 20 MiB entry index 2 must hold 4 MiB and index 3 is rejected; with unknown size
        // nothing is checked.
        chunks.forEach { chunk ->
            val start = chunk.index.toLong() * CHUNK_SIZE
            val expected = entry.size?.let { size ->
                if (start >= size) rejectTransfer("checkpoint exceeds entry size")
                minOf(CHUNK_SIZE.toLong(), size - start)
            }
            if (expected != null && chunk.size != expected.toInt()) {
                rejectTransfer("checkpoint exceeds entry size")
            }
        }
    }

    private suspend fun com.fenlefen.minedrop.wire.MessageChannel.validateResult(
        entry: TransferEntry,
        result: TransferItemResult,
    ) {
        // RETRYABLE is never final, bytes cannot exceed a known size, and a verified result needs
        // a saved path and, when the size is known, exactly that many bytes.
        val validFinal =
            result.status != TransferItemStatus.RETRYABLE &&
                result.entryId == entry.id &&
                (entry.size == null || result.bytes <= entry.size) &&
                (result.status != TransferItemStatus.VERIFIED || result.savedPath != null) &&
                (
                    result.status != TransferItemStatus.VERIFIED ||
                        entry.size == null ||
                        result.bytes == entry.size
                    )
        if (!validFinal) {
            rejectTransfer("invalid verified entry result")
        }
    }

    /**
     * sent counts transmitted bytes and read counts all bytes read from the source; aborted marks
     * attempts ended by TransferEntryAbort, which are never retried.
     */
    private data class Attempt(
        val status: AssetStatus,
        val sent: Long,
        val read: Long,
        val aborted: Boolean = false,
    )
}
