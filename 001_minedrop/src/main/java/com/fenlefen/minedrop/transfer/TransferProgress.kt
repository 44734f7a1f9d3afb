/*
 * Snapshot of transfer progress; negative counts and a blank current entry id are rejected, while
 * a null id is allowed.
 */
package com.fenlefen.minedrop.transfer

data class TransferProgress(
    val bytes: Long = 0,
    val processedItems: Int = 0,
    val currentEntryId: String? = null,
) {
    init {
        require(bytes >= 0 && processedItems >= 0) { "negative transfer progress" }
        require(currentEntryId == null || currentEntryId.isNotBlank()) { "current entry id is empty" }
    }
}
