/*
 * Immutable record of a peer name, TransferStats, a Long finishedAt and a completed flag.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.TransferStats

data class ReceivedTransfer(
    val peerName: String,
    val stats: TransferStats,
    val finishedAt: Long,
    val completed: Boolean,
)
