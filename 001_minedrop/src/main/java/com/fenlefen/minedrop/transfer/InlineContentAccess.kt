/*
 * Packs short text or a link into a content reference, then builds a one-entry manifest for it.
 * The reference token holds the Base64 of the value's UTF-8 bytes, and its version is the hex
 * Blake2b.hash256 digest of those bytes. Both retain and open decode the token and recheck the
 * hash before using it. A reference altered after preparation therefore fails with SOURCE_CHANGED.
 * The reader from open keeps its own offset over the decoded bytes.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import kotlin.io.encoding.Base64

/** Content carried inside its own reference and verified against its hash before use. */
internal class InlineContentAccess : ContentReader {
    fun text(value: String, transferId: String = newTransferId()): SelectedContent =
        prepare(value, transferId, TransferContentKind.TEXT, "Metin.txt", "text/plain; charset=utf-8")

    fun link(value: String, transferId: String = newTransferId()): SelectedContent {
        // The scheme is everything before the first colon. With no colon it is empty and the link
        // is rejected, so "example.org" fails while "mailto:a@b" passes.
        val scheme = value.substringBefore(':', "")
        val valid = scheme.isNotEmpty() && scheme.first().isLetter() &&
            scheme.all { it.isLetterOrDigit() || it in "+-." } &&
            value.none { it.isWhitespace() || it.isISOControl() }
        require(valid) { "invalid link" }
        return prepare(value, transferId, TransferContentKind.LINK, "Bağlantı.txt", "text/uri-list; charset=utf-8")
    }

    private fun prepare(
        value: String,
        transferId: String,
        kind: TransferContentKind,
        name: String,
        mediaType: String,
    ): SelectedContent {
        // This throws on malformed UTF-16, such as a lone surrogate, rather than substituting
        // replacement bytes, so the hash covers exactly the sent text.
        val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
        val reference = ContentReference(
            token = "inline:${Base64.encode(bytes)}",
            version = Blake2b.hash256(bytes).toHexString(),
        )
        val builder = ContentManifestBuilder(transferId)
        // The size is the encoded byte count, not the character count; "ğ", for example, counts as
        // 2.
        builder.add(name, kind, bytes.size.toLong(), reference, mediaType = mediaType)
        return builder.build()
    }

    override suspend fun retain(reference: ContentReference): ContentReference {
        // This call only validates: it throws if the token is malformed or no longer matches its
        // hash.
        bytes(reference)
        return reference
    }

    override suspend fun open(reference: ContentReference): AssetReader {
        val data = bytes(reference)
        return object : AssetReader {
            private var offset = 0
            private var closed = false
            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                check(!closed) { "reader is closed" }
                // Writing it as off <= buf.size - len avoids the overflow that off + len could
                // cause.
                require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                if (len == 0) return 0
                // This returns -1 only for a non-zero request; a zero-length read returns 0 even
                // at the end.
                if (offset == data.size) return -1
                val count = minOf(len, data.size - offset)
                data.copyInto(buf, off, offset, offset + count)
                offset += count
                return count
            }

            override fun close() {
                closed = true
            }
        }
    }

    private fun bytes(reference: ContentReference): ByteArray {
        if (!reference.token.startsWith("inline:")) {
            throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid inline content reference")
        }
        val data = try {
            Base64.decode(reference.token.removePrefix("inline:"))
        } catch (failure: IllegalArgumentException) {
            throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid inline content", failure)
        }
        // Recomputing the hash over the decoded bytes ties the version to the token, so a change
        // to either makes them disagree.
        if (reference.version != Blake2b.hash256(data).toHexString()) {
            throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "inline content changed")
        }
        return data
    }
}
