package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

// Hashes the chunk on the default dispatcher while feeding it into the running digest.
internal class SenderSendAssetEndChunkDigestClosure(
    private val digest: Blake2b256Stream,
    private val data: ByteArray,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * data must not change until this returns, since both hashes read it.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray {
        // The chunk hash runs on Dispatchers.Default in parallel with the running digest update
        // below.
        val chunkHash = scope.async(Dispatchers.Default) { Blake2b.hash256(data) }
        // Runs on the caller, so chunks enter the running digest in call order.
        digest.update(data)
        // Awaiting after the update means both hashes are done; a chunk-hash failure surfaces
        // here.
        return chunkHash.await()
    }
}
