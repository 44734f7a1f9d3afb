/*
 * Decides a pending offer by racing the local decision against the first message from the peer.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.selects.select

internal class TransferAdmissionReceiveDecisionClosure(
    private val transfer: IncomingTransfer,
    private val deferred: Deferred<Result<Msg>>,
    private val admission: TransferAdmission,
    private val session: SecureSession,
    private val binding: TransferBinding,
) : suspend (CoroutineScope) -> TransferConsent {
    // Whichever comes first wins: the local decision, or a message from the peer that cancels the transfer.
    override suspend fun invoke(scope: CoroutineScope): TransferConsent =
        select {
            // select prefers its first clause when both are ready, so a local decision wins a tie.
            transfer.decision.onAwait { it }
            // A failed receive is rethrown; otherwise admission.cancelled supplies the consent.
            deferred.onAwait { result -> admission.cancelled(session, result.getOrThrow(), binding) }
        }
}
