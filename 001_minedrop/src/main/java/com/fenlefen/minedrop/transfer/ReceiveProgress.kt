/*
 * Receive progress holding the offered asset count, transfer stats and an optional file name.
 */
package com.fenlefen.minedrop.transfer

data class ReceiveProgress(
    val offeredAssets: Int,
    val stats: TransferStats,
    val fileName: String? = null,
)
