/*
 * Runs a block while owning a session. The session is closed whenever the block finishes or fails,
 * and a TrustRevoked closure fails the surrounding scope.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TrustRevoked
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch

internal class TransferAdmissionOwnSessionClosure<T>(
    private val block: suspend CoroutineScope.() -> T,
    private val session: SecureSession,
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        // UNDISPATCHED makes the closer reach awaitCancellation before the block starts, so its
        // close cannot be skipped.
        val closer =
            scope.launch(start = CoroutineStart.UNDISPATCHED, block = TransferAdmissionOwnSessionCloserClosure(session))
        // Fails the whole scope if the session closes because trust was revoked.
        val revoked =
            scope.launch {
                val failure = session.awaitClosure()
                if (failure is TrustRevoked) throw failure
            }
        try {
            return scope.block()
        } finally {
            revoked.cancel()
            // Cancelling the closer is what closes the session, even after a normal return.
            closer.cancelAndJoin()
        }
    }
}
