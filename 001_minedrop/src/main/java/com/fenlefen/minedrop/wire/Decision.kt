package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * Per-file reply: a [DecisionKind] for the source named by [sourceKey], plus
 * optional [haveChunks] bytes (omitted from the wire when `null`).
 */
@Serializable
public class Decision(
    @Serializable(with = WireStringSerializer::class)
    val sourceKey: String,
    val kind: DecisionKind,
    val haveChunks: ByteArray? = null,
) {
    /**
     * Null haveChunks equals only null; an empty array is not equal to null, and non-null arrays
     * compare by content.
     */
    override fun equals(other: Any?): Boolean =
        other is Decision &&
            sourceKey == other.sourceKey &&
            kind == other.kind &&
            (
                (haveChunks == null && other.haveChunks == null) ||
                    (haveChunks != null && other.haveChunks != null && haveChunks.contentEquals(other.haveChunks))
            )

    /**
     * A null haveChunks hashes as 0, so it stays consistent with equals while arrays hash by
     * content.
     */
    override fun hashCode(): Int {
        var r = sourceKey.hashCode()
        r = 31 * r + kind.hashCode()
        r = 31 * r + (haveChunks?.contentHashCode() ?: 0)
        return r
    }

    public companion object
}
