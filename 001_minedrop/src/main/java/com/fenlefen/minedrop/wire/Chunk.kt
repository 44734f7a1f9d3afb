/*
 * A serializable Msg carrying one indexed slice of a source's bytes together with a digest;
 * equality and hashing compare both arrays by content.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
public class Chunk(
    // Key of the source this chunk belongs to.
    @Serializable(with = WireStringSerializer::class)
    public val sourceKey: String,
    public val index: Int,
    public val data: ByteArray,
    public val digest: ByteArray,
) : Msg {
    /**
     * Arrays are compared with contentEquals, so separately decoded copies of the same chunk are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is Chunk &&
            sourceKey == other.sourceKey &&
            index == other.index &&
            data.contentEquals(other.data) &&
            digest.contentEquals(other.digest)

    override fun hashCode(): Int {
        var r = sourceKey.hashCode()
        r = 31 * r + index
        r = 31 * r + data.contentHashCode()
        r = 31 * r + digest.contentHashCode()
        return r
    }

    public companion object
}
