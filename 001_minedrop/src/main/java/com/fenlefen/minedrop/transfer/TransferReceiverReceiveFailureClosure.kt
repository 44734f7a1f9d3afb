package com.fenlefen.minedrop.transfer

import kotlinx.coroutines.CoroutineScope

/**
 * Runs after a receive failure: cancellation cancels the sink, anything else pauses it.
 */
internal class TransferReceiverReceiveFailureClosure(
    private val failure: Throwable,
    private val sink: TransferSink,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Only Exception subclasses are absorbed as suppressed errors; an Error thrown during cleanup
     * still propagates.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (failure is TransferCancelled) {
                sink.cancel()
            } else {
                sink.pause()
            }
        } catch (cleanupFailure: Exception) {
            // Cleanup errors are kept on the original failure instead of replacing it.
            failure.addSuppressed(cleanupFailure)
        }
    }
}
