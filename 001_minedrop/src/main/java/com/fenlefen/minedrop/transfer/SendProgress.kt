/*
 * Holds a snapshot of a send: totals, outcome stats, the current asset, bytes read and whether it
 * is verifying.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

data class SendProgress(
    val totalAssets: Int,
    val totalBytes: Long?,
    val stats: TransferStats,
    val asset: AssetMeta? = null,
    val readBytes: Long = 0,
    val verifying: Boolean = false,
) {
    /**
     * Counts sent, skipped and failed assets together, for comparison with totalAssets.
     */
    val processed: Int get() = stats.sent + stats.skipped + stats.failed
}
