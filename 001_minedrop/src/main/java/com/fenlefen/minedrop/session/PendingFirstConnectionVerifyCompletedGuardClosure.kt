/*
 * awaitCancellation never returns normally, so this block ends only through an exception. It
 * rethrows that same exception after the optional close, so the cancellation still reaches the
 * parent.
 */
package com.fenlefen.minedrop.session

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

// Waits until cancelled; closes the socket then unless the pairing was confirmed.
internal class PendingFirstConnectionVerifyCompletedGuardClosure(
    private val confirmed: AtomicBoolean,
    private val owner: PendingFirstConnection,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            awaitCancellation()
        } catch (error: Throwable) {
            if (!confirmed.get()) owner.socket.close()
            throw error
        }
    }
}
