/*
 * Sends a resume request on the session and turns each possible reply into a return or an
 * exception.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.RemoteError
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferResumeReply
import com.fenlefen.minedrop.wire.TransferResumeRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Body of [TransferAdmission.requestResume]: asks the peer to resume the transfer
 * identified by [binding] and fails if the peer rejects it.
 */
internal class TransferAdmissionRequestResumeClosure(
    private val session: SecureSession,
    private val binding: TransferBinding,
) : suspend (CoroutineScope) -> Nothing? {

    override suspend fun invoke(scope: CoroutineScope): Nothing? {
        session.trustedIdentity()
        session.setConsentTimeout(10_000L)
        session.send(TransferResumeRequest(binding))

        val reply = session.receive()
        if (reply is Error) {
            // A peer that answers with PROTOCOL_ERROR is reported as an UNSUPPORTED_CONTENT
            // rejection instead of a RemoteError.
            if (reply.code == ErrorCode.PROTOCOL_ERROR) {
                throw TransferResumeRejected(TransferRejection.UNSUPPORTED_CONTENT)
            }
            throw RemoteError(reply.code)
        }
        // A reply of the wrong type, or one for another binding, ends the session through reject,
        // which never returns.
        if (reply !is TransferResumeReply || reply.binding != binding) {
            session.reject(ErrorCode.PROTOCOL_ERROR)
        }

        // The Nothing? return type means the only normal result is null, which happens when the
        // peer set no rejection.
        return reply.rejection?.let { throw TransferResumeRejected(it) }
    }
}
