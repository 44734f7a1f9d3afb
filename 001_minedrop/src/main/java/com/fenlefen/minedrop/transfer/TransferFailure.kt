/*
 * Lists the serializable reasons a transfer can fail, one constant per kind.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

@Serializable
enum class TransferFailure {
    IDENTITY_MISMATCH,
    TIMED_OUT,
    ACCESS_REVOKED,
    SOURCE_CHANGED,
    NO_SPACE,
    CORRUPT,
    IO_ERROR,
    PROTOCOL_ERROR,
}
