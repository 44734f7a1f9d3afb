/*
 * Holds one serializable entry of a transfer, with its string fields encoded by
 * WireStringSerializer, and throws IllegalArgumentException at construction when the id, path,
 * size or media type breaks a rule.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.WireStringSerializer
import kotlinx.serialization.Serializable

@Serializable
data class TransferEntry(
    @Serializable(with = WireStringSerializer::class) val id: String,
    @Serializable(with = WireStringSerializer::class) val relativePath: String,
    val kind: TransferContentKind,
    val size: Long?,
    @Serializable(with = WireStringSerializer::class) val mediaType: String? = null,
) {
    init {
        require(id.isNotBlank()) { "entry id is empty" }
        require(relativePath.isNotEmpty() && !relativePath.contains('\\') && relativePath.none { it < ' ' }) {
            "invalid relative path"
        }
        // Splitting on '/' yields an empty segment for leading, trailing or doubled slashes, so
        // "/a", "a/" and "a//b" fail here, as do "." and ".." segments.
        require(relativePath.split('/').all { it.isNotEmpty() && it != "." && it != ".." }) {
            "invalid relative path"
        }
        require(!(relativePath.length >= 2 && relativePath[0].isLetter() && relativePath[1] == ':')) {
            "drive-relative path is not allowed"
        }
        require(size == null || size >= 0) { "negative entry size" }
        // A folder needs size exactly 0, so a null size fails for folders.
        require(kind != TransferContentKind.FOLDER || size == 0L) { "folder size must be zero" }
        require(mediaType == null || mediaType.isNotBlank()) { "media type is empty" }
    }
}
