/*
 * Control message that aborts one transfer entry with a failure reason, and rejects a blank entry
 * id when it is built.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferFailure
import kotlinx.serialization.Serializable

@Serializable
data class TransferEntryAbort(
  @Serializable(WireStringSerializer::class) val entryId: String,
  val reason: TransferFailure,
) : TransferControl {
  init {
    require(entryId.isNotBlank()) { "empty aborted entry id" }
  }
}
