package com.fenlefen.minedrop.transfer

/**
 * Counts per outcome; bytes is a Long since totals can exceed Int range.
 */
data class TransferStats(val sent: Int, val skipped: Int, val failed: Int, val bytes: Long)
