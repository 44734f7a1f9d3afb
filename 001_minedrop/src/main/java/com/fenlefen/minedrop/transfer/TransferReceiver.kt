/*
 * Receives the files named in an approved manifest over a message channel and writes them into a
 * sink. The sink first authorizes the transfer and returns one plan per entry, and those plans are
 * sent to the peer. Each entry is then received: entries the plan already marks as finished are
 * skipped, and the rest have their chunks checked and written, resuming after any chunk
 * checkpoints. After every entry, the sink's results are sent and a closing acknowledgement is
 * awaited. Any exception hands the failure to the sink, even under cancellation, and is then
 * rethrown.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.wire.AssetAbort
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
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Both the fixed size of every chunk except the last and the upper bound on any chunk: 8 * 1024 *
 * 1024 = 8,388,608 bytes.
 */
private const val MAX_CHUNK_SIZE = 8 * 1024 * 1024

object TransferReceiver {
  suspend fun receive(
    approved: ApprovedTransfer,
    sink: TransferSink,
    onProgress: suspend (TransferProgress) -> Unit = {},
  ): TransferReport {
    // The direction must be RECEIVE. Otherwise require throws IllegalArgumentException before the
    // sink or channel is touched.
    require(approved.direction == TransferDirection.RECEIVE) { "receive permission required" }
    approved.validate(sink.sender, sink.manifest)
    val manifest = sink.manifest
    val channel = approved.channel
    val binding = TransferBinding.of(manifest)

    try {
      // authorize runs before prepare, so the sink sees the permission before it builds any plan.
      sink.authorize(approved)
      val plans = sink.prepare()
      // There must be exactly as many plans as manifest entries, covering the same ids. This
      // guarantees that the lookup with first below finds a plan for every entry.
      check(plans.size == manifest.entries.size &&
        plans.map(TransferEntryState::entryId).toSet() ==
        manifest.entries.map(TransferEntry::id).toSet()
      ) {
        "receive sink returned an incomplete plan"
      }
      channel.send(TransferReady(binding, plans))

      // Shared with the per-chunk progress callback.
      val bytesWritten = AtomicReference<Long?>(0L)
      val completedBytes = AtomicReference<Long?>(0L)
      val peakBytes = AtomicReference<Long?>(0L)
      val completed = AtomicReference<Int?>(0)
      for (entry in manifest.entries) {
        // Plans may come back in any order, so each one is matched to its entry by id.
        val plan = plans.first { it.entryId == entry.id }
        val existing = plan.result
        // A plan that already carries a result needs no data. Its bytes are counted as completed
        // and it moves straight to the per-entry progress step.
        if (existing != null) {
          completedBytes.set(completedBytes.get()!! + existing.bytes)
        } else {
          val checkpoints = plan.chunks.associateBy(TransferChunkCheckpoint::index).toMutableMap()
          var repaired = false
          while (true) {
            val result = receiveEntry(
              channel,
              sink,
              entry,
              checkpoints,
              TransferReceiverReceiveProgressClosure(
                bytesWritten,
                peakBytes,
                completedBytes,
                checkpoints,
                onProgress,
                completed,
                entry,
              ),
            )
            // A null failure counts as verified, CORRUPT is reported as corrupt, and every other
            // failure reason is reported to the peer as an IO error.
            val status = when (result.result.failure) {
              null -> AssetStatus.VERIFIED
              TransferFailure.CORRUPT -> AssetStatus.CORRUPT
              else -> AssetStatus.IO_ERROR
            }
            channel.send(AssetResult(entry.id, status))
            // A corrupt entry that was not aborted is received once more from scratch.
            if (status == AssetStatus.CORRUPT && !result.aborted && !repaired) {
              // The repaired flag allows only one retry, so a second corrupt result is accepted
              // and the loop moves on.
              repaired = true
              // With the checkpoints emptied, receiveEntry expects chunks again from index 0.
              checkpoints.clear()
              continue
            }
            completedBytes.set(completedBytes.get()!! + result.result.bytes)
            break
          }
        }

        completed.set(completed.get()!! + 1)
        // Taking the maximum keeps the reported byte count from falling below a peak already
        // stored in peakBytes.
        peakBytes.set(maxOf(peakBytes.get()!!, completedBytes.get()!!))
        onProgress(TransferProgress(peakBytes.get()!!, completed.get()!!))
      }

      val results = sink.results()
      check(results.size == manifest.entries.size &&
        results.map(TransferItemResult::entryId).toSet() ==
        manifest.entries.map(TransferEntry::id).toSet()
      ) {
        "receive sink did not finish every entry"
      }
      channel.send(TransferFinished(binding, results))
      when (channel.receiveTransfer()) {
        // Only Bye finishes the transfer. rejectTransfer must not return normally, because the
        // function has no return after this when.
        Bye -> return TransferReport(results, bytesWritten.get()!!)
        else -> channel.rejectTransfer("expected transfer completion acknowledgement")
      }
    } catch (failure: Throwable) {
      // NonCancellable lets the sink's failure handling suspend and finish even when the coroutine
      // is being cancelled.
      withContext(NonCancellable, TransferReceiverReceiveFailureClosure(failure, sink))
      throw failure
    }
  }

  @OptIn(ExperimentalStdlibApi::class)
  private suspend fun receiveEntry(
    channel: MessageChannel,
    sink: TransferSink,
    entry: TransferEntry,
    checkpoints: MutableMap<Int, TransferChunkCheckpoint>,
    progress: suspend (Int) -> Unit,
  ): Outcome {
    var failure: TransferFailure? = null
    // A stored checkpoint shorter than MAX_CHUNK_SIZE marks the last chunk, so no chunk with a
    // higher index is accepted.
    var shortChunk = checkpoints.values.firstOrNull { it.size < MAX_CHUNK_SIZE }?.index
    var expected = 0
    // Resumes at the first index with no checkpoint. For example, checkpoints {0, 1, 3} give an
    // expected index of 2, and after chunk 2 arrives it jumps to 4.
    while (checkpoints.containsKey(expected)) expected++
    while (true) {
      when (val message = channel.receiveTransfer()) {
        is Chunk -> {
          if (message.sourceKey != entry.id) channel.rejectTransfer("chunk for another entry")
          // Once the entry has failed, further chunks for it are drained without checking or
          // writing, until an abort or an AssetEnd arrives.
          if (failure != null) continue
          // A chunk must be the next one expected and non-empty, at most 8 MiB, and carry a
          // 32-byte digest. Rejecting Int.MAX_VALUE keeps expected++ from overflowing.
          if (message.index != expected ||
            shortChunk?.let { message.index > it } == true ||
            message.data.isEmpty() ||
            message.data.size > MAX_CHUNK_SIZE ||
            message.digest.size != 32 ||
            message.index == Int.MAX_VALUE
          ) channel.rejectTransfer("invalid entry chunk range")
          // With a known size, every chunk but the last must be full. For example, a 20 MiB entry
          // gives index 2 a remainder of 4 MiB, so that chunk must be exactly 4 MiB, and index 3
          // has remainder -4 MiB, so it is rejected.
          entry.size?.let { size ->
            val remaining = size - message.index.toLong() * MAX_CHUNK_SIZE
            if (remaining <= 0 ||
              message.data.size.toLong() != minOf(MAX_CHUNK_SIZE.toLong(), remaining)
            ) channel.rejectTransfer("invalid entry chunk range")
          }
          // A digest mismatch does not reject the transfer. It marks the entry CORRUPT, which lets
          // the caller retry it once.
          if (!Blake2b.hash256(message.data).contentEquals(message.digest)) {
            failure = TransferFailure.CORRUPT
            continue
          }
          // Storage errors become the entry's failure reason instead of ending the transfer.
          try {
            sink.writeChunk(entry.id, message.index, message.data, message.digest)
          } catch (cause: TransferStorageException) {
            failure = cause.reason
            continue
          }
          checkpoints[message.index] = TransferChunkCheckpoint(
            message.index,
            message.data.size,
            message.digest.toHexString(),
          )
          if (message.data.size < MAX_CHUNK_SIZE) shortChunk = message.index
          expected++
          while (checkpoints.containsKey(expected)) expected++
          progress(message.data.size)
        }

        is TransferEntryAbort -> {
          if (message.entryId != entry.id) channel.rejectTransfer("abort for another entry")
          // Aborted outcomes are never retried by the caller, even when the result is corrupt.
          return Outcome(sink.fail(entry.id, message.reason), aborted = true)
        }

        is AssetAbort -> {
          if (message.sourceKey != entry.id) channel.rejectTransfer("abort for another entry")
          return Outcome(sink.fail(entry.id, TransferFailure.IO_ERROR), aborted = true)
        }

        is AssetEnd -> {
          if (message.sourceKey != entry.id) channel.rejectTransfer("termination for another entry")
          // The end message has to agree with the stored checkpoints: the declared chunk count,
          // the sum of chunk sizes and the manifest size (when known) must all match.
          val validShape = message.totalSize >= 0 &&
            chunkCount(message.totalSize) == message.chunkCount.toLong() &&
            checkpoints.size == message.chunkCount &&
            checkpoints.keys.none { it >= message.chunkCount } &&
            checkpoints.values.sumOf { it.size.toLong() } == message.totalSize &&
            (entry.size == null || entry.size == message.totalSize) &&
            message.digest.size == 32
          // A failure recorded earlier takes precedence over a shape mismatch.
          if (!validShape) failure = failure ?: TransferFailure.CORRUPT
          failure?.let { reason ->
            sink.fail(entry.id, reason).let { result -> return Outcome(result) }
          }
          return try {
            Outcome(sink.complete(entry.id, message.totalSize, message.digest))
          } catch (failure: TransferStorageException) {
            Outcome(sink.fail(entry.id, failure.reason))
          }
        }

        else -> channel.rejectTransfer("expected entry data or termination")
      }
    }
  }

  /**
   * Pairs the sink's result with whether the entry ended through a peer abort, which rules out the
   * corrupt retry.
   */
  private data class Outcome(
    val result: TransferItemResult,
    val aborted: Boolean = false,
  )

}
