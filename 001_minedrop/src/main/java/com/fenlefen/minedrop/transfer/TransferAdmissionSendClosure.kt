/*
 * Runs the sending side of admission. It claims the active slot unless the caller already did,
 * sends the manifest and waits a bounded time for a single reply. It then maps that reply to a
 * consent or an exception.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferRejected
import com.fenlefen.minedrop.wire.TransferRequest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sender side: reserves the single transfer slot, sends a snapshot request, waits for
 * recipient consent, and -- on acceptance -- hands the session over as a transfer.
 */
internal class TransferAdmissionSendClosure(
    private val session: SecureSession,
    private val reserved: AtomicReference<Boolean?>,
    private val admission: TransferAdmission,
    private val token: Any,
    private val snapshot: TransferManifest,
    private val onAccepted: suspend (ApprovedTransfer) -> Unit,
) : suspend (CoroutineScope) -> TransferConsent {

    override suspend fun invoke(scope: CoroutineScope): TransferConsent {
        val remote = session.trustedIdentity()
        // If reserved already reads true, the slot was claimed earlier and is not claimed again.
        if (reserved.get() != true) {
            if (!admission.active.compareAndSet(null, token)) {
                return TransferConsent.Rejected(TransferRejection.BUSY)
            }
        }
        reserved.set(true)
        val binding = TransferBinding.of(snapshot)
        session.setConsentTimeout(admission.confirmationMs)
        session.send(TransferRequest(snapshot))

        val reply = scope.async(block = TransferAdmissionSendReplyClosure(session))
        // The wait is five seconds longer than confirmationMs, for example 35,000 ms for 30,000,
        // so a receiver using the same value can send its TIMED_OUT rejection first. If nothing
        // arrives in time, the result is TIMED_OUT.
        val response: Msg =
            withTimeoutOrNull(admission.confirmationMs + 5_000, TransferAdmissionSendResponseClosure(reply))
                ?: return TransferConsent.Rejected(TransferRejection.TIMED_OUT)

        val consent: TransferConsent = when (response) {
            is TransferAccepted -> {
                // Every reply must carry the binding of this manifest; a mismatch ends the session
                // through reject, which never returns.
                if (response.binding != binding) session.reject(ErrorCode.PROTOCOL_ERROR)
                TransferConsent.Accepted
            }
            is TransferRejected -> {
                if (response.binding != binding) session.reject(ErrorCode.PROTOCOL_ERROR)
                TransferConsent.Rejected(response.reason)
            }
            is TransferCancel -> {
                if (response.binding != binding) session.reject(ErrorCode.PROTOCOL_ERROR)
                // A cancel from the receiver surfaces as a TransferCancelled exception, not as a
                // consent value.
                throw TransferCancelled()
            }
            else -> session.reject(ErrorCode.PROTOCOL_ERROR)
        }

        // Accepted: drop the consent timeout and hand the live session to the callback.
        if (consent == TransferConsent.Accepted) {
            session.setConsentTimeout(null)
            // live stays true only while the active slot still holds this token; the sending side
            // passes no destination.
            val transfer = ApprovedTransfer(
                remote,
                TransferDirection.SEND,
                snapshot,
                destination = null,
                session = session,
                live = { admission.active.get() === token },
            )
            onAccepted(transfer)
        }
        return consent
    }
}
