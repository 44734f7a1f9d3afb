/*
 * Sends the verdict as one encrypted byte, 1 for accept and 0 for reject, with empty associated
 * data. Because the byte is sent even on a rejection, the peer can report REMOTE_REJECTED instead
 * of seeing a dropped connection. This side throws LOCAL_REJECTED only after that write.
 */
package com.fenlefen.minedrop.session

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// Asks the local user to compare the challenge and sends the encrypted verdict to the peer.
internal class PendingFirstConnectionVerifyCompletedLocalClosure(
    private val compare: suspend (PairingChallenge) -> Boolean,
    private val owner: PendingFirstConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val accepted = compare(owner.challenge)
            owner.socket.writeNoiseMessage(
                owner.sending.encryptWithAd(byteArrayOf(), byteArrayOf(if (accepted) 1 else 0)),
            )
            if (!accepted) throw PairingVerificationFailed(PairingVerificationFailure.LOCAL_REJECTED)
        } catch (error: Throwable) {
            // ensureActive throws CancellationException if this coroutine was cancelled, so a
            // failure caused by cancellation surfaces as cancellation rather than as the
            // underlying error.
            currentCoroutineContext().ensureActive()
            throw error
        }
    }
}
