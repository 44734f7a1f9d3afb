/*
 * Turns one entry's running byte count into transfer-wide progress by adding it to the bytes of
 * finished entries and sending it to onProgress with the processed count and entry id; every
 * shared reference must be non-null first.
 */
package com.fenlefen.minedrop.transfer

import java.util.concurrent.atomic.AtomicReference

internal class TransferSenderSendApprovedProgressClosure(
    private val peak: AtomicReference<Long?>,
    private val completedBytes: AtomicReference<Long?>,
    private val onProgress: suspend (TransferProgress) -> Unit,
    private val processed: AtomicReference<Int?>,
    private val entry: TransferEntry,
) : suspend (Long) -> Unit {

    override suspend fun invoke(read: Long) {
        // Report the highest byte count seen so far, so progress never goes backwards.
        peak.set(maxOf(peak.get()!!, completedBytes.get()!! + read))
        // With peak 500, completedBytes 300 and read 100, the sum is 400, so 500 is reported
        // again.
        onProgress(
            TransferProgress(
                peak.get()!!,
                processed.get()!!,
                entry.id,
            ),
        )
    }
}
