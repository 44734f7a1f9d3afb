/*
 * Lists the serializable reasons a transfer can be rejected.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

@Serializable
enum class TransferRejection {
    DECLINED,
    TIMED_OUT,
    BUSY,
    RECEIVING_DISABLED,
    UNSUPPORTED_CONTENT,
}
