/*
 * Serializable TransferControl message that carries only a transfer's TransferBinding.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class TransferResumeRequest(
    val binding: TransferBinding,
) : TransferControl
