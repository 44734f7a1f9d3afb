package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.SendProgress
import com.fenlefen.minedrop.transfer.TransferStats
import kotlin.math.roundToLong

/**
 * Everything the transfer screen renders.
 */
data class TransferUiState(
    val peerName: String? = null,
    val galleryLoading: Boolean = false,
    val photoAccess: PhotoAccess = PhotoAccess.NOT_REQUESTED,
    val photos: Int = 0,
    val videos: Int = 0,
    val includePhotos: Boolean = true,
    val includeVideos: Boolean = true,
    val phase: TransferPhase = TransferPhase.SELECTION,
    val progress: SendProgress? = null,
    val stats: TransferStats? = null,
    val bytesPerSecond: Double = 0.0,
    val error: String? = null,
    val pairing: Boolean = false,
    /** Summary of the most recently finished send. */
    val lastTransfer: TransferRecord? = null,
    val pairingCandidate: PairingCandidate? = null,
) {
    /**
     * A media type that is switched off adds zero, whatever its count.
     */
    val selectedCount: Int
        get() = (if (includePhotos) photos else 0) + (if (includeVideos) videos else 0)

    /**
     * LIMITED access counts as access, so a partial photo grant still lets a transfer start.
     */
    val hasAccess: Boolean
        get() = photoAccess == PhotoAccess.ALLOWED || photoAccess == PhotoAccess.LIMITED

    /** Whether a transfer can be started. */
    val canStart: Boolean
        get() = phase == TransferPhase.SELECTION &&
            peerName != null &&
            hasAccess &&
            !galleryLoading &&
            selectedCount > 0 &&
            !pairing

    /** Whether a transfer is in progress. */
    val busy: Boolean
        get() = phase == TransferPhase.PREPARING ||
            phase == TransferPhase.SENDING ||
            phase == TransferPhase.PAUSING

    /** 0..1 share of processed assets, null when unknown. */
    val fraction: Float?
        get() = progress?.let { p ->
            if (p.totalBytes == null || p.totalAssets == 0) null
            else (p.processed.toFloat() / p.totalAssets).coerceIn(0f, 1f)
        }
}

/** Groups digits in threes separated by dots ("1.234"). */
fun formatCount(count: Int): String = count.toString()
    .reversed()
    .chunked(3)
    .joinToString(".")
    .reversed()

/**
 * Formats a byte count with SI units and one decimal comma ("1,4 GB").
 */
fun formatBytes(bytes: Long): String {
    // Counts below 1000, including every negative value, are shown as whole bytes with no decimal
    // part.
    if (bytes < 1000) return "$bytes B"
    var value = bytes.toDouble()
    var unit = 0
    val units = listOf("B", "KB", "MB", "GB", "TB", "PB", "EB")
    // The unit index stops at EB. Long.MAX_VALUE is about 9.2 EB, so every Long fits without
    // running past the list.
    while (value >= 1000 && unit < units.lastIndex) {
        value /= 1000
        unit++
    }
    // One decimal, rounded — derived from a single rounding.
    var tenths = (value * 10).roundToLong()
    // A count just under a unit rounds up to 1000,0 of it (999,95 KB), which is 1,0 of the next.
    if (tenths >= 10_000 && unit < units.lastIndex) { tenths = 10; unit++ }
    // Whole and tenth digits come from one rounded count, so the decimal never shows 10. For
    // example, 1,440,000 bytes gives 1.44 MB, 14 tenths, "1,4 MB".
    return "${tenths / 10},${tenths % 10} ${units[unit]}"
}
