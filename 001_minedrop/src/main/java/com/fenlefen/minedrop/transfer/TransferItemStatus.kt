package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

/** Outcome of one transferred item. */
@Serializable
enum class TransferItemStatus {
    /**
     * Only this status allows a saved path and requires no failure.
     */
    VERIFIED,
    FAILED,
    RETRYABLE,
}
