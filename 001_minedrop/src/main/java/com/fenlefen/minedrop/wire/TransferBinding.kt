/*
 * Ties a transfer id to a digest of the encoded request, so control messages point at one exact
 * manifest. The of() method derives the digest, and the init block rejects malformed values on
 * construction.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.transfer.TransferManifest
import kotlinx.serialization.Serializable

/**
 * Binding carried by acceptance and cancellation.
 */
@Serializable
data class TransferBinding(
    @Serializable(with = WireStringSerializer::class) val transferId: String,
    @Serializable(with = WireStringSerializer::class) val manifestDigest: String,
) {
    init {
        // Whitespace-only ids are rejected too, not just empty ones.
        require(transferId.isNotBlank()) { "transfer id is empty" }
        // Requires exactly 64 lowercase hex characters, which is 32 bytes in hex, so uppercase
        // digits fail.
        require(manifestDigest.length == 64 && manifestDigest.all { it in '0'..'9' || it in 'a'..'f' }) {
            "invalid manifest digest"
        }
    }

    companion object {
        /** The digest is the lowercase hex BLAKE2b-256 of the encoded transfer request. */
        fun of(manifest: TransferManifest): TransferBinding =
            TransferBinding(
                transferId = manifest.transferId,
                manifestDigest = Blake2b.hash256(MsgCodec.encode(TransferRequest(manifest))).toHexString(),
            )
    }
}
