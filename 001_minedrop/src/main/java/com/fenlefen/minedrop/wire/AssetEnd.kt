/*
 * Serializable message that keeps its own equality so that two messages with the same digest bytes
 * compare equal.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Closes an asset transfer with its total size, chunk count and digest. */
@Serializable
class AssetEnd(
    @Serializable(with = WireStringSerializer::class) val sourceKey: SourceKey,
    val totalSize: Long,
    val chunkCount: Int,
    val digest: ByteArray,
) : Msg {
    /**
     * Digest is compared with contentEquals, since ByteArray's own equals compares references.
     */
    override fun equals(other: Any?): Boolean =
        other is AssetEnd && sourceKey == other.sourceKey && totalSize == other.totalSize &&
            chunkCount == other.chunkCount && digest.contentEquals(other.digest)

    override fun hashCode(): Int {
        var r = sourceKey.hashCode()
        r = 31 * r + totalSize.hashCode()
        r = 31 * r + chunkCount
        // contentHashCode agrees with contentEquals, so equal digests give equal hashes.
        r = 31 * r + digest.contentHashCode()
        return r
    }
}
