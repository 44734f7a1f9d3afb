/*
 * Runs the initiator side of a Noise XX handshake over the socket, using the local identity key
 * pair, then passes the socket and handshake state to FirstConnection.pending.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern

internal class FirstConnectionPendingClosure(
    private val socket: TcpSocket,
    private val config: SessionConfig,
    private val identity: KeyPair,
) : suspend () -> PendingFirstConnection {
    override suspend fun invoke(): PendingFirstConnection {
        // Bounds each blocking read during the handshake by config.handshakeMs.
        socket.setReadTimeout(config.handshakeMs)
        val state = HandshakeState(Pattern.XX, initiator = true, FirstConnection.prologue, identity)
        // Connection-type byte sent ahead of the Noise handshake.
        socket.writeFully(byteArrayOf(FirstConnection.SELECTOR.toByte()))
        writeNoiseMessage(socket, state.writeMessage())
        // Reads the responder's XX reply, whose payload must be empty.
        FirstConnection.requireEmpty(state.readMessage(readNoiseMessage(socket, rejectEmptyReply = true)))
        // Sends the third XX message, which finishes the handshake.
        writeNoiseMessage(socket, state.writeMessage())
        return FirstConnection.pending(socket, state, initiator = true, config)
    }
}
