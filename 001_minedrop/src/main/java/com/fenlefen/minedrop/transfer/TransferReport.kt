/*
 * Summarizes per-item results, where failed counts every item whose status is not VERIFIED.
 */
package com.fenlefen.minedrop.transfer

class TransferReport(items: List<TransferItemResult>, val networkBytes: Long) {
    val items: List<TransferItemResult> = items.toList()
    val verified: Int get() = items.count { it.status == TransferItemStatus.VERIFIED }
    val failed: Int get() = items.size - verified
}
