package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg
import kotlinx.coroutines.CoroutineScope

/** Receives the next message from [session], capturing any failure in the [Result]. */
internal class TransferAdmissionSendReplyClosure(
    private val session: SecureSession,
) : suspend (CoroutineScope) -> Result<Msg> {

    /**
     * runCatching also captures a CancellationException, so a cancelled receive fails the Result
     * and does not propagate immediately.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Msg> =
        scope.runCatching { session.receive() }
}
