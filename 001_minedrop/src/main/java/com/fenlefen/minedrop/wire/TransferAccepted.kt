/*
 * Serializable control message that accepts the transfer named by its binding.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class TransferAccepted(val binding: TransferBinding) : TransferControl
