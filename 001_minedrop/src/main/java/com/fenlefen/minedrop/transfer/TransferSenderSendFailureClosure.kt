/*
 * Records a failed send in the transfer journal, as CANCELLED or as PAUSED with reason NETWORK.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.TransferStore
import com.fenlefen.minedrop.store.Transfer_job
import kotlinx.coroutines.CoroutineScope

internal class TransferSenderSendFailureClosure(
    private val failure: Throwable,
    private val journal: TransferStore,
    private val job: Transfer_job,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // Preserve a user cancellation fact, but turn every other transport
            // failure into a resumable paused job.
            if (failure is TransferCancelled) {
                journal.state(job.id, TransferJobState.CANCELLED)
            } else {
                journal.state(job.id, TransferJobState.PAUSED, TransferPauseReason.NETWORK)
            }
        } catch (cleanup: Exception) {
            // A journal write that fails is attached to the original failure as suppressed, so the
            // caller still sees the first error.
            failure.addSuppressed(cleanup)
        }
    }
}
