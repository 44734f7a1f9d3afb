/*
 * Control message that pairs a transfer's binding with the reason it was rejected.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferRejection
import kotlinx.serialization.Serializable

@Serializable
data class TransferRejected(
    val binding: TransferBinding,
    val reason: TransferRejection,
) : TransferControl
