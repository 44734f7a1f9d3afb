/*
 * Runs a first, unpaired connection in either role. The dialing side opens TCP and hands a pending
 * closure to the handshake timeout. The accepting side checks a one-byte selector and then answers
 * the XX handshake through respond. Either path ends in a PendingFirstConnection whose verify
 * receives the compare callback and confirmation window. pending derives the verification code
 * from the handshake hash and gives each side its cipher states by role.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern

/**
 * First contact without prior pairing, using Noise `XX` with a prologue that binds the selector byte.
 *
 * The accepting side expects the selector byte before the handshake. The resulting connection is
 * only returned once the user has confirmed the verification code through `compare`.
 */
public object FirstConnection {
    public const val SELECTOR: Int = 3
    public const val CONFIRMATION_MS: Long = 60_000L

    /**
     * Both sides mix this same tag plus selector byte into the Noise prologue, so a peer using a
     * different prologue fails the handshake.
     */
    internal val prologue = "MINEDROP/2".encodeToByteArray() + SELECTOR.toByte()

    public suspend fun connect(
        endpoint: DeviceEndpoint,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig(),
    ): VerifiedConnection = connect(endpoint, identity, compare, config, CONFIRMATION_MS)

    internal suspend fun connect(
        endpoint: DeviceEndpoint,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig,
        confirmationMs: Long,
    ): VerifiedConnection {
        val socket = TcpSocket.connect(endpoint.host, endpoint.port, config.handshakeMs)
        // The socket belongs to this call until a VerifiedConnection is returned; any throwable,
        // including cancellation or a rejected compare, closes it and is rethrown.
        return try {
            withHandshakeTimeout(config, FirstConnectionPendingClosure(socket, config, identity))
                .verify(compare, confirmationMs)
        } catch (failure: Throwable) {
            socket.close()
            throw failure
        }
    }

    public suspend fun accept(
        socket: TcpSocket,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig(),
    ): VerifiedConnection = accept(socket, identity, compare, config, CONFIRMATION_MS)

    internal suspend fun accept(
        socket: TcpSocket,
        identity: KeyPair,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig,
        confirmationMs: Long,
    ): VerifiedConnection {
        return try {
            withHandshakeTimeout(config) {
                // The read timeout bounds the selector read and the handshake reads that follow on
                // this socket.
                socket.setReadTimeout(config.handshakeMs)
                val selector = ByteArray(1)
                socket.readFully(selector)
                // Any byte other than SELECTOR is rejected before any handshake state is created.
                if (selector[0] != SELECTOR.toByte()) throw HandshakeRejected()
                respond(socket, identity, config)
            }.verify(compare, confirmationMs)
        } catch (failure: Throwable) {
            socket.close()
            throw failure
        }
    }

    /** Protocol-complete but not verified until compare-and-confirm succeeds. */
    internal suspend fun respond(
        socket: TcpSocket,
        identity: KeyPair,
        config: SessionConfig,
    ): PendingFirstConnection {
        // Responder side of XX: read the initiator's first message, write the second, then read
        // the third; every payload must be empty.
        val state = HandshakeState(Pattern.XX, initiator = false, prologue, identity)
        requireEmpty(state.readMessage(socket.readNoiseMessage()))
        socket.writeNoiseMessage(state.writeMessage())
        requireEmpty(state.readMessage(socket.readNoiseMessage()))
        return pending(socket, state, initiator = false, config)
    }

    internal fun pending(
        socket: TcpSocket,
        state: HandshakeState,
        initiator: Boolean,
        config: SessionConfig,
    ): PendingFirstConnection {
        val challenge = PairingChallenge(
            code = verificationCode(state.handshakeHash),
            remoteIdentity = DeviceIdentity(checkNotNull(state.remoteStaticKey)),
        )
        // split yields one cipher state per direction; the initiator sends with the first and the
        // responder with the second, so each side's sending matches the other's receiving.
        val (forward, reverse) = state.split()
        return PendingFirstConnection(
            socket = socket,
            sending = if (initiator) forward else reverse,
            receiving = if (initiator) reverse else forward,
            challenge = challenge,
            config = config,
        )
    }

    internal fun requireEmpty(payload: ByteArray) {
        if (payload.isNotEmpty()) {
            throw TransportException("first connection handshake payload must be empty")
        }
    }
}

/** Base32 (Crockford alphabet) code over the first 80 bits of the handshake hash, in groups of four. */
fun verificationCode(handshakeHash: ByteArray): String {
    // Any hash length other than 64 bytes throws IllegalArgumentException.
    require(handshakeHash.size == 64) { "expected BLAKE2b handshake hash" }
    val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    val builder = StringBuilder()
    var value = 0
    var bits = 0
    // Ten bytes give 80 bits, exactly sixteen 5-bit characters with no bits left over.
    for (byte in handshakeHash.take(10)) {
        // Bits shifted past 32 are dropped, but only the low bits still pending are read. For
        // example, a first byte 0xFF leaves bits 8, emits index 31 ('Z'), and keeps 3 bits.
        value = (value shl 8) or (byte.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            builder.append(alphabet[(value ushr bits) and 0x1f])
        }
    }
    // The sixteen characters become four hyphen-joined groups of four.
    return builder.toString().chunked(4).joinToString("-")
}
