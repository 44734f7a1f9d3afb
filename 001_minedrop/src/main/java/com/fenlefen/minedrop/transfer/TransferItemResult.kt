/*
 * Holds the serializable outcome of one transfer entry and rejects inconsistent combinations when
 * constructed. The init block ties the failure and the final saved path to the VERIFIED status.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.WireStringSerializer
import kotlinx.serialization.Serializable

/** Result for one transfer entry. */
@Serializable
data class TransferItemResult(
    @Serializable(with = WireStringSerializer::class)
    val entryId: String,
    val status: TransferItemStatus,
    val bytes: Long,
    @Serializable(with = WireStringSerializer::class)
    val savedPath: String? = null,
    val failure: TransferFailure? = null,
) {
    init {
        require(entryId.isNotBlank()) { "result entry id is empty" }
        require(bytes >= 0L) { "negative result size" }
        // VERIFIED needs a null failure, while FAILED or RETRYABLE need one; for example, VERIFIED
        // with a failure throws IllegalArgumentException.
        require((status == TransferItemStatus.VERIFIED) == (failure == null)) {
            "item failure does not match status"
        }
        require(savedPath == null || savedPath.isNotBlank()) { "saved path is empty" }
        // Only VERIFIED items may have a savedPath, and a null path is allowed for any status.
        require(status == TransferItemStatus.VERIFIED || savedPath == null) {
            "unverified item cannot have a final path"
        }
    }
}
