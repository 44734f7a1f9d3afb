/*
 * Serializable transfer control message that pairs a binding with a result per item.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferItemResult
import kotlinx.serialization.Serializable

/**
 * Needs the kotlinx serialization plugin to encode it.
 */
@Serializable
internal data class TransferFinished(
    val binding: TransferBinding,
    val items: List<TransferItemResult>,
) : TransferControl
