/*
 * Holds a connection whose handshake has finished but whose pairing challenge is not yet
 * confirmed. verify may run only once and waits up to the confirmation window for the supplied
 * comparison. Only a true result yields a keep-alive SecureSession built from the socket and both
 * cipher states, and every failure closes the socket.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.noise.CipherState
import com.fenlefen.minedrop.noise.NoiseException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

internal class PendingFirstConnection internal constructor(
    val socket: TcpSocket,
    internal val sending: CipherState,
    internal val receiving: CipherState,
    val challenge: PairingChallenge,
    private val config: SessionConfig,
) {
    /**
     * Set by the first verify call and never cleared, so a later call fails even if the first one
     * failed.
     */
    private val started = AtomicBoolean(false)

    suspend fun verify(
        compare: suspend (PairingChallenge) -> Boolean,
        confirmationMs: Long = FirstConnection.CONFIRMATION_MS,
    ): VerifiedConnection {
        check(started.compareAndSet(false, true)) { "pairing verification already started" }
        val confirmed = AtomicBoolean(false)
        try {
            checkTimeout(confirmationMs)
            // Reads may wait for the whole confirmation window plus the handshake allowance.
            socket.readTimeout = (confirmationMs + config.handshakeMs).coerceAtMost(Int.MAX_VALUE.toLong())
            val completed =
                withTimeoutOrNull(
                    confirmationMs,
                    PendingFirstConnectionVerifyCompletedClosure(confirmed, this, compare),
                )
            // A null result (window elapsed) or any result other than true is reported as
            // TIMED_OUT.
            if (completed != true) throw PairingVerificationFailed(PairingVerificationFailure.TIMED_OUT)
            val session = SecureSession(socket, sending, receiving, config, false, 2).also { it.startKeepAlive() }
            return VerifiedConnection(session, remoteIdentity = challenge.remoteIdentity)
        } catch (error: NoiseException) {
            socket.close()
            throw TransportException("pairing confirmation authentication failed", error)
        } catch (error: Throwable) {
            socket.close()
            throw error
        }
    }

    fun close() = socket.close()
}
