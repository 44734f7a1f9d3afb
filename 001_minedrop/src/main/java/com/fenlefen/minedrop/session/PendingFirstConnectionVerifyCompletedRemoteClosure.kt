/*
 * The expected 17 bytes are one byte of plaintext plus the 16-byte Poly1305 tag, so any other size
 * is refused before decryption is tried. A decrypted 0 means the remote user rejected and 1 means
 * they accepted. Any other byte is a transport error.
 */
package com.fenlefen.minedrop.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Reads the peer's encrypted verdict: one plaintext byte plus the authentication tag.
internal class PendingFirstConnectionVerifyCompletedRemoteClosure(
    private val owner: PendingFirstConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val encrypted = owner.socket.readNoiseMessage()
            if (encrypted.size != 17) throw TransportException("invalid pairing confirmation size")
            val plaintext = owner.receiving.decryptWithAd(byteArrayOf(), encrypted)
            when (plaintext.single()) {
                0.toByte() -> throw PairingVerificationFailed(PairingVerificationFailure.REMOTE_REJECTED)
                1.toByte() -> Unit
                else -> throw TransportException("invalid pairing confirmation")
            }
        } catch (error: Throwable) {
            // As in the local step, a cancelled coroutine reports its cancellation rather than the
            // read or decrypt error.
            currentCoroutineContext().ensureActive()
            throw error
        }
    }
}
