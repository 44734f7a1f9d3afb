package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferRejection
import kotlinx.serialization.Serializable

/**
 * The binding is carried in every reply, including rejected ones.
 */
@Serializable
data class TransferResumeReply(
    /** The transfer's current binding. */
    val binding: TransferBinding,
    /** Present when the resume was rejected. */
    val rejection: TransferRejection? = null,
) : TransferControl
