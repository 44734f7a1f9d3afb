/*
 * Serializable transfer control message that pairs a binding with each item's entry state.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
internal data class TransferReady(
    val binding: TransferBinding,
    val items: List<TransferEntryState>,
) : TransferControl
