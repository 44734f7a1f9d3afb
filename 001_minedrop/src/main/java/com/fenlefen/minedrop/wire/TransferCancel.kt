/*
 * Serializable control message that cancels the transfer named by its binding.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class TransferCancel(val binding: TransferBinding) : TransferControl
