package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Digest one chunk on the default dispatcher while folding it into the
 * running [hash], then return the chunk's own digest.
 */
internal class TransferSenderSendEntryDigestClosure(
    private val hash: Blake2b256Stream,
    private val data: ByteArray,
) : suspend (CoroutineScope) -> ByteArray {

    /**
     * data must stay unchanged until return, since both hashes read the same array.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        // Starts the chunk digest first so it runs in parallel while this coroutine updates the
        // running hash.
        val chunkDigest = scope.async(Dispatchers.Default) { Blake2b.hash256(data) }
        // Chunks must be folded in order, since the whole-file digest depends on their sequence.
        hash.update(data)
        // Awaiting here means the chunk digest is finished; a hashing failure is thrown from this
        // call.
        return chunkDigest.await()
    }
}
