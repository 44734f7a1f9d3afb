/*
 * An immutable data class that pairs a peer name and TransferStats with a finishedAt Long value.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferStats

data class TransferRecord(
    val peerName: String,
    val stats: TransferStats,
    val finishedAt: Long,
)
