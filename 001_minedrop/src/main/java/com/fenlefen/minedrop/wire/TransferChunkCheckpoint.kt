/*
 * Serializable record of one transfer chunk's index, byte size and digest, validated in init so
 * that malformed values throw IllegalArgumentException.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.CHUNK_SIZE
import kotlinx.serialization.Serializable

@Serializable
data class TransferChunkCheckpoint(
  val index: Int,
  val size: Int,
  @Serializable(WireStringSerializer::class) val digest: String,
) {
  init {
    require(index in 0 until Int.MAX_VALUE && size in 1..CHUNK_SIZE) {
      "invalid checkpoint range"
    }
    // Only 64 lowercase hex characters pass, so uppercase digests are rejected.
    require(digest.length == 64 && digest.all { it in '0'..'9' || it in 'a'..'f' }) {
      "invalid checkpoint hash"
    }
  }
}
