package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta
import java.util.concurrent.atomic.AtomicReference

// Forwards per-asset read progress to the shared publish step of send.
internal class SenderSendResultClosure6x1(
    private val meta: AssetMeta,
    private val onProgress: suspend (SendProgress) -> Unit,
    private val assets: List<AssetMeta>,
    private val totalBytes: Long?,
    private val sent: AtomicReference<Int?>,
    private val skipped: AtomicReference<Int?>,
    private val failed: AtomicReference<Int?>,
    private val bytes: AtomicReference<Long?>,
) : suspend (Long, Long, Boolean) -> Unit {
    /**
     * Receives read and transferred byte counts plus the verifying flag for this meta's asset.
     */
    override suspend fun invoke(read: Long, transferred: Long, verifying: Boolean) {
        // Passes the shared counters, held in AtomicReferences, so all assets publish through one
        // step.
        sendPublish(
            onProgress, assets, totalBytes, sent, skipped, failed, bytes,
            meta, read, transferred, verifying,
        )
    }
}
