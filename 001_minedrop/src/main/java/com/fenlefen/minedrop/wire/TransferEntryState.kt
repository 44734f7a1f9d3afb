/*
 * Stores one transfer entry as either its ordered chunk checkpoints or a single final result, and
 * the init block rejects any other shape.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import kotlinx.serialization.Serializable

@Serializable
data class TransferEntryState(
    @Serializable(with = WireStringSerializer::class) val entryId: String,
    val chunks: List<TransferChunkCheckpoint> = emptyList(),
    val completed: List<TransferItemResult> = emptyList(),
) {
    init {
        require(entryId.isNotBlank()) { "empty entry state id" }
        // Indices must rise strictly, so 0, 2, 5 passes while 0, 2, 2 fails.
        require(chunks.zipWithNext().all { (left, right) -> left.index < right.index }) {
            "checkpoints must be unique and ordered"
        }
        // Allows at most one result, for this entryId and not RETRYABLE, and only when there are
        // no chunks.
        require(
            completed.size <= 1 &&
                completed.all { it.entryId == entryId && it.status != TransferItemStatus.RETRYABLE } &&
                (completed.isEmpty() || chunks.isEmpty()),
        ) { "invalid completed entry state" }
    }

    constructor(entryId: String, result: TransferItemResult) : this(
        entryId = entryId,
        chunks = emptyList(),
        completed = listOf(result),
    )

    /**
     * Null while chunks are still being recorded.
     */
    val result: TransferItemResult?
        get() = completed.singleOrNull()
}
