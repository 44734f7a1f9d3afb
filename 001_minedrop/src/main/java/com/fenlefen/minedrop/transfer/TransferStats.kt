package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Counts per outcome; bytes is a Long since totals can exceed Int range.
 */
data class TransferStats(val sent: Int, val skipped: Int, val failed: Int, val bytes: Long)

/** Bytes per chunk (8 MiB). */
const val CHUNK_SIZE: Int = 8 * 1024 * 1024

/** Free space that must remain on disk (64 MiB). */
const val SPACE_RESERVE: Long = 64L * 1024 * 1024

/** Offer paths per frame. */
const val OFFER_SIZE: Int = 500

/** Chunks needed to move [size] bytes; an empty transfer moves none. */
fun chunkCount(size: Long): Long = if (size == 0L) 0 else (size - 1) / CHUNK_SIZE + 1

/**
 * Receives the next message, throwing [RemoteTransferError] with its code
 * when the peer sent an [Error]; any other message is returned.
 */
suspend fun MessageChannel.receiveTransfer(): Msg =
    when (val reply = receive()) {
        is Error -> throw RemoteTransferError(reply.code)
        else -> reply
    }

/**
 * Sends an [ErrorCode.PROTOCOL_ERROR] to the peer, closes the channel and
 * throws a [ProtocolViolation] carrying [message].
 *
 * A failed send or close is added to the violation as suppressed; the
 * channel is closed even when sending is cancelled or fails otherwise.
 */
suspend fun MessageChannel.rejectTransfer(message: String): Nothing {
    // Created before sending so send and close failures can be attached to it as suppressed.
    val failure = ProtocolViolation(message)
    suspend fun closeChannel() {
        // Runs under NonCancellable so the channel still closes after the send was cancelled.
        withContext(NonCancellable) {
            try {
                close()
            } catch (e: Exception) {
                failure.addSuppressed(e)
            }
        }
    }
    try {
        send(Error(ErrorCode.PROTOCOL_ERROR))
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown rather than suppressed, so a cancelled caller sees the
        // cancellation instead of the violation; the channel is still closed by the finally block.
        throw cancelled
    } catch (cause: Exception) {
        failure.addSuppressed(cause)
    } finally {
        closeChannel()
    }
    // Reached only when send succeeded or failed with a non-cancellation exception.
    throw failure
}
