/*
 * Sends a cancel notice for a manifest over a secure session and then closes the session. A timer
 * running alongside the send closes the session after 500 ms if the send stalls.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DefaultTransferCoordinatorNotifyCancellationClosure(
    private val session: SecureSession,
    private val manifest: TransferManifest,
    private val coordinator: DefaultTransferCoordinator,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        coroutineScope {
            // Closes the session if sending the cancel notice takes too long.
            val deadline = launch {
                delay(500L)
                session.close()
            }
            try {
                session.send(TransferCancel(TransferBinding.of(manifest)))
            } catch (failure: TransportException) {
                // A transport failure is stored as the coordinator error instead of being
                // rethrown, so the session is still closed.
                coordinator.error.value = failure
            } finally {
                session.close()
                // coroutineScope waits for its children, so the timer must be cancelled here or
                // the call would wait out the delay. If the timer already fired, the session is
                // closed twice.
                deadline.cancelAndJoin()
            }
        }
    }
}
