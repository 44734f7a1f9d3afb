package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck

import java.util.concurrent.atomic.AtomicReference

/**
 * Pairing with and reconnection to a device.
 *
 * - [pair] runs the pairing attempt under the handshake timeout and returns the peer record.
 * - [open] reconnects to a known peer and returns the ready session.
 *
 * In both cases a session opened along the way is closed if the attempt fails.
 */
public object Connector {

    /**
     * Pair: returns the peer record. A session opened during the attempt is always closed afterwards.
     */
    public suspend fun pair(
        uri: PairUri,
        store: Store,
        localName: String,
        config: SessionConfig = SessionConfig(),
    ): Peer {
        // The session slot lets the closure publish a session it opened, so this block can close
        // it even when the timeout cancels the attempt.
        val session = AtomicReference<SecureSession?>()
        try {
            return withHandshakeTimeout(config) { pairConnection(store, uri, config, session, localName) }
        } finally {
            // Pairing never hands back a session, so it is closed on success as well as on
            // failure.
            session.get()?.close()
        }
    }

    /**
     * Reconnect to an already-known peer and return the ready channel.
     */
    public suspend fun open(
        peer: Peer,
        store: Store,
        config: SessionConfig = SessionConfig(),
    ): SecureSession = open(peer, store, config, listOf(1))

    /** Variant with an explicit version list, endpoint and mode selector. */
    internal suspend fun open(
        peer: Peer,
        store: Store,
        config: SessionConfig,
        versions: List<Int>,
        endpoint: DeviceEndpoint? = null,
        selector: Int = 2,
    ): SecureSession {
        val session = AtomicReference<SecureSession?>()
        var connected = false
        try {
            val connection = withHandshakeTimeout(
                config,
            ) { openConnection(store, peer, endpoint, config, selector, session, versions) }
            // Set only after the timed attempt returned, so a timeout or exception still closes
            // the half-opened session.
            connected = true
            return connection
        } finally {
            // The session is only kept when the attempt succeeded.
            if (!connected) session.get()?.close()
        }
    }

    /**
     * Send hello with your version list; read the reply. Throws [RemoteError] if the peer replied
     * with an error; rejects the session if the acknowledged version is not in [versions] or the
     * reply is anything else.
     */
    internal suspend fun negotiate(session: SecureSession, versions: List<Int>) {
        session.send(Hello(versions))
        when (val reply = session.receive()) {
            is Error -> throw RemoteError(reply.code)
            is HelloAck -> if (reply.version !in versions) {
                session.reject(ErrorCode.PROTOCOL_ERROR)
            }
            else -> session.reject(ErrorCode.PROTOCOL_ERROR)
        }
    }

    internal suspend fun connect(
        host: String,
        port: Int,
        store: Store,
        config: SessionConfig,
        /** One-byte mode prefix: 1 selects NNpsk0 without a local identity, anything else IK; 4 uses protocol version 2. */
        selector: Int,
        /** PSK for NNpsk0. */
        psk: ByteArray? = null,
        /** Expected static key of the peer. */
        remoteStatic: ByteArray? = null,
    ): SecureSession {
        val socket = TcpSocket.connect(host, port, config.handshakeMs)
        var connected = false
        try {
            // The handshake read is bounded by the same budget as the connect.
            socket.setReadTimeout(config.handshakeMs)
            // A stored identity is reused if present; the key-pair factory only runs when the
            // store has none. NNpsk0 (selector 1) carries no local static key.
            val identity = if (selector != 1) store.identity { X25519.keyPair() } else null
            val handshake = HandshakeState(
                if (selector == 1) Pattern.NNpsk0 else Pattern.IK,
                true,
                "MINEDROP/${if (selector == TrustedDevices.SELECTOR) 2 else 1}".encodeToByteArray() + selector.toByte(),
                identity,
                remoteStatic,
                psk,
            )
            // The mode byte goes out in the clear before the first Noise message, so the responder
            // can pick the pattern.
            socket.writeFully(byteArrayOf(selector.toByte()))
            writeNoiseMessage(socket, handshake.writeMessage())
            // Any non-empty responder payload fails the handshake, before keys are split and a
            // session is built.
            val payload = handshake.readMessage(readNoiseMessage(socket, true))
            if (!payload.isEmpty()) {
                throw TransportException("handshake payload must be empty")
            }
            val (forward, backward) = handshake.split()
            val session = SecureSession(socket, forward, backward, config, selector == 1, if (selector == TrustedDevices.SELECTOR) 2 else 1)
            connected = true
            return session
        } finally {
            // The socket stays open only once it is owned by the returned session.
            if (!connected) socket.close()
        }
    }

}
