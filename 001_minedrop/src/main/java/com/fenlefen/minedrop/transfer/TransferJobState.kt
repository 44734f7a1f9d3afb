/*
 * Enumerates twelve transfer job states; reordering entries changes their ordinals and compareTo
 * results.
 */
package com.fenlefen.minedrop.transfer

enum class TransferJobState {
    DRAFT,
    QUEUED,
    CONNECTING,
    AWAITING_VERIFICATION,
    AWAITING_ACCEPTANCE,
    TRANSFERRING,
    VERIFYING,
    PAUSED,
    COMPLETED,
    REJECTED,
    FAILED,
    CANCELLED,
}
