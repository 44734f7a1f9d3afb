/*
 * Reads one message from the session and wraps any failure in a Result, so the failure surfaces at
 * await instead of failing the enclosing scope.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg
import kotlinx.coroutines.CoroutineScope

internal class TransferAdmissionReceivePeerMessageClosure(
    private val session: SecureSession,
) : suspend (CoroutineScope) -> Result<Msg> {
    override suspend fun invoke(scope: CoroutineScope): Result<Msg> = scope.runCatching { session.receive() }
}
