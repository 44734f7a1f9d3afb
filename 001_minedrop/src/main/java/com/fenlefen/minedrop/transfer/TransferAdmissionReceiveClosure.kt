/*
 * Runs the receiving side of admission. It checks the sender's identity, answers resume requests,
 * screens an offer against the admission settings and claims the single active slot. It then waits
 * for a local decision unless the transfer is resumable, and replies with TransferAccepted or
 * TransferRejected. The shared reserved and prompt references tell the caller whether the slot was
 * taken and which offer was raised.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.TransferAccepted
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferRejected
import com.fenlefen.minedrop.wire.TransferRequest
import com.fenlefen.minedrop.wire.TransferResumeReply
import com.fenlefen.minedrop.wire.TransferResumeRequest

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

internal class TransferAdmissionReceiveClosure(
    val session: SecureSession,
    val connection: TrustedConnection,
    val onResume: (suspend (remote: DeviceIdentity, binding: TransferBinding) -> TransferRejection?)?,
    val admission: TransferAdmission,
    val token: Any,
    val reserved: AtomicReference<Boolean?>,
    val onRequest: suspend (IncomingTransfer) -> Unit,
    val prompt: AtomicReference<IncomingTransfer?>,
    val onAccepted: suspend (ApprovedTransfer) -> Unit,
) : suspend (CoroutineScope) -> TransferConsent {

    override suspend fun invoke(scope: CoroutineScope): TransferConsent {
        val remote = session.trustedIdentity()
        if (remote != DeviceIdentity(connection.peer.static_public)) throw TransportException("sender identity does not match session")
        val request = session.receive()
        // A Bye in place of a request ends admission as Accepted without sending anything.
        if (request == Bye) return TransferConsent.Accepted
        if (request is TransferResumeRequest) {
            // Without a resume handler every resume request is refused.
            val rejection = if (onResume == null) {
                TransferRejection.UNSUPPORTED_CONTENT
            } else {
                onResume(remote, request.binding)
            }
            session.send(TransferResumeReply(request.binding, rejection))
            // A null rejection means the resume was accepted.
            return rejection?.let(TransferConsent::Rejected) ?: TransferConsent.Accepted
        }
        // reject never returns, which is why request is treated as a TransferRequest below.
        if (request !is TransferRequest) session.reject(ErrorCode.PROTOCOL_ERROR)
        val manifest = request.toManifest()
        val binding = TransferBinding.of(manifest)
        val resumeRejection = admission.resumePolicy?.rejection(remote, manifest)
        // The checks run in this order and the first match wins. Claiming the slot comes last, so
        // an offer refused for any other reason never holds it.
        val rejection = when {
            !admission.enabled.get() -> TransferRejection.RECEIVING_DISABLED
            manifest.entries.any { it.kind !in admission.supported } -> TransferRejection.UNSUPPORTED_CONTENT
            resumeRejection != null -> resumeRejection
            !admission.active.compareAndSet(null, token) -> TransferRejection.BUSY
            else -> null
        }
        if (rejection != null) {
            session.send(TransferRejected(binding, rejection))
            return TransferConsent.Rejected(rejection)
        }
        reserved.set(true)
        // A destination chosen by the resume policy takes precedence over the admission default.
        val destination = admission.resumePolicy?.destination(remote, manifest)
            ?: admission.destination()
        require(destination.isNotBlank()) { "receive destination is empty" }
        val incoming = IncomingTransfer(remote, connection.peer.name, manifest, destination)
        // Resumable transfers are accepted without asking the user again.
        val resumable = admission.resumePolicy?.canResume(remote, manifest) == true
        onRequest(incoming)
        prompt.set(incoming)
        // Only offers that need a decision are published to pending.
        if (!resumable) admission.pending.value = incoming
        session.setConsentTimeout(admission.confirmationMs)
        // Watches for a peer message that arrives while consent is pending.
        val peerMessage = scope.async(block = TransferAdmissionReceivePeerMessageClosure(session))
        val consent =
            if (resumable) {
                TransferConsent.Accepted
            } else {
                withTimeoutOrNull(
                    admission.confirmationMs,
                    TransferAdmissionReceiveDecisionClosure(incoming, peerMessage, admission, session, binding),
                ) ?: TransferConsent.Rejected(TransferRejection.TIMED_OUT)
            }
        // A message that arrived during the wait is passed to admission.cancelled, even if the
        // local decision came first. A failed receive is rethrown here.
        if (peerMessage.isCompleted) {
            val message = peerMessage.await().getOrThrow()
            admission.cancelled(session, message, binding)
        }
        // compareAndSet clears pending only if it still holds this offer.
        admission.pending.compareAndSet(incoming, null)
        return when (consent) {
            is TransferConsent.Rejected -> {
                // Completes the offer's decision when the rejection came from a timeout or the
                // peer. It has no effect if accept or decline already ran.
                incoming.decline(consent.reason)
                session.send(TransferRejected(binding, consent.reason))
                consent
            }
            TransferConsent.Accepted -> {
                // Called again with the result dropped; any exception it throws stops acceptance
                // before TransferAccepted is sent.
                session.trustedIdentity()
                session.send(TransferAccepted(binding))
                session.setConsentTimeout(null)
                // live stays true only while the active slot still holds this exact token.
                val transfer = ApprovedTransfer(
                    remote,
                    TransferDirection.RECEIVE,
                    manifest,
                    destination,
                    session,
                    { admission.active.get() === token },
                    peerMessage,
                )
                onAccepted(transfer)
                consent
            }
        }
    }
}
