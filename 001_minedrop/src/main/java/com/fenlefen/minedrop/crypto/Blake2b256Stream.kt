package com.fenlefen.minedrop.crypto

import org.bouncycastle.crypto.digests.Blake2bDigest

/** Incremental BLAKE2b-256; [finish] gives the same bytes as [Blake2b.hash256] over all updates. */
class Blake2b256Stream : AutoCloseable {
    private val digest = Blake2bDigest(256)

    fun update(data: ByteArray) {
        digest.update(data, 0, data.size)
    }

    /**
     * doFinal also resets the digest, so later updates start a new hash instead of extending this
     * one.
     */
    fun finish(): ByteArray = ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }

    override fun close() {
        digest.reset()
    }
}
