/*
 * Runs one side of a Noise handshake for the NN, NNpsk0, IK and XX patterns, turning each
 * message's token list into wire bytes and back again. The constructor checks which keys the
 * pattern needs, then mixes the prologue and, for IK, the responder's static key into a
 * SymmetricState that every later step feeds. Calls must alternate between writeMessage and
 * readMessage in the order fixed by the initiator flag and messageIndex, and a NoiseException
 * inside either one leaves the state failed from then on. Once every message has been processed,
 * split hands out the two transport CipherStates at most once.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.crypto.X25519

/** The live Noise handshake state. */
class HandshakeState(
    private val pattern: Pattern,
    private val initiator: Boolean,
    prologue: ByteArray,
    staticKeyPair: KeyPair?,
    remoteStaticKey: ByteArray?,
    psk: ByteArray?,
    private val generateEphemeral: () -> KeyPair,
) {
    /**
     * Defaults to an empty prologue, no keys and fresh X25519 ephemeral pairs; the primary
     * constructor lets a caller supply its own ephemeral generator.
     */
    constructor(
        pattern: Pattern,
        initiator: Boolean,
        prologue: ByteArray = ByteArray(0),
        staticKeyPair: KeyPair? = null,
        remoteStaticKey: ByteArray? = null,
        psk: ByteArray? = null,
    ) : this(pattern, initiator, prologue, staticKeyPair, remoteStaticKey, psk, X25519::keyPair)

    private val symmetric = SymmetricState(pattern.protocolName)
    /**
     * The caller's arrays are copied, so changing them afterwards cannot alter this handshake.
     */
    private val localStatic = staticKeyPair?.let { KeyPair(it.publicKey.copyOf(), it.privateKey.copyOf()) }
    private val psk = psk?.copyOf()
    private var remoteStatic = remoteStaticKey?.copyOf()
    private var ephemeral: KeyPair? = null
    private var remoteEphemeral: ByteArray? = null
    /**
     * Counts processed messages; the initiator sends the even-indexed ones and the responder the
     * odd ones.
     */
    private var messageIndex = 0
    private var failed = false
    private var splitTaken = false

    init {
        // A null psk fails here too, because null?.size is never 32.
        if (pattern == Pattern.NNpsk0 && psk?.size != 32)
            throw NoiseException("NNpsk0 requires a 32-byte PSK")
        if (pattern != Pattern.NNpsk0 && psk != null)
            throw NoiseException("pattern does not accept a PSK")
        when (pattern) {
            Pattern.IK -> {
                if (localStatic == null) throw NoiseException("IK requires a local static key pair")
                // Which side already knows whose static key is pinned by the pattern, not by the caller.
                if (initiator && this.remoteStatic?.size != 32) throw NoiseException("IK initiator requires a remote static key")
                if (!initiator && this.remoteStatic != null) throw NoiseException("IK responder learns the remote static key")
            }
            Pattern.XX -> {
                if (localStatic == null) throw NoiseException("XX requires a local static key pair")
                if (this.remoteStatic != null) throw NoiseException("XX learns the remote static key")
            }
            else -> if (localStatic != null || this.remoteStatic != null)
                throw NoiseException("pattern does not use static keys")
        }

        symmetric.mixHash(prologue)
        // Both sides must hash the prologue and then the responder key in this same order, or
        // their hashes diverge and later AEAD checks fail.
        if (pattern == Pattern.IK) {
            // The responder's static public key is a pre-message known to both sides.
            val responderStatic = if (initiator) this.remoteStatic!! else localStatic!!.publicKey
            symmetric.mixHash(responderStatic)
        }
    }

    /**
     * Complete once every message is processed; a failed handshake never counts as complete.
     */
    val isComplete: Boolean get() = !failed && messageIndex == pattern.messages.size

    val remoteStaticKey: ByteArray?
        get() {
            if (failed) throw NoiseException("handshake has failed")
            return remoteStatic?.copyOf()
        }

    val handshakeHash: ByteArray
        get() {
            if (!isComplete) throw NoiseException("handshake is not complete")
            return symmetric.handshakeHash
        }

    fun writeMessage(payload: ByteArray = ByteArray(0)): ByteArray {
        ensureTurn(writing = true)
        val tokens = pattern.messages[messageIndex]
        // The size is summed as a Long and checked before allocation; for example, NN's first
        // message with a 10-byte payload is 32 + 10 = 42 bytes.
        val length = payload.size.toLong() + messageOverhead(tokens)
        if (length > CipherState.MAX_MESSAGE_SIZE) throw MessageTooLarge(length)

        try {
            val out = ByteArray(length.toInt())
            var position = 0
            // Each branch yields the bytes for its token, which the also block appends; DH and PSK
            // tokens add nothing to the wire.
            for (token in tokens) when (token) {
                Token.E -> {
                    ephemeral = generateEphemeral()
                    ephemeral!!.publicKey.copyOf().also { mixEphemeral(it) }
                }
                Token.S -> symmetric.encryptAndHash(localStatic!!.publicKey)
                else -> {
                    mixToken(token)
                    ByteArray(0)
                }
            }.also { bytes ->
                bytes.copyInto(out, position)
                position += bytes.size
            }

            symmetric.encryptAndHash(payload).copyInto(out, position)
            messageIndex++
            return out
        } catch (error: NoiseException) {
            failed = true
            throw error
        }
    }

    fun readMessage(message: ByteArray): ByteArray {
        ensureTurn(writing = false)
        if (message.size > CipherState.MAX_MESSAGE_SIZE) throw MessageTooLarge(message.size.toLong())

        try {
            var position = 0
            for (token in pattern.messages[messageIndex]) {
                if (token == Token.E || token == Token.S) {
                    // Once a key is established the static key carries an AEAD tag.
                    val encrypted = token == Token.S && symmetric.hasKey
                    // For example, in XX message 2 the responder's static key follows EE, so it
                    // arrives as 32 bytes plus a 16-byte tag, 48 in all.
                    val length = 32 + if (encrypted) 16 else 0
                    if (message.size - position < length) throw NoiseException("truncated handshake key")
                    val wire = message.copyOfRange(position, position + length)
                    position += length

                    if (token == Token.E) {
                        remoteEphemeral = wire
                        mixEphemeral(wire)
                    } else {
                        remoteStatic = symmetric.decryptAndHash(wire)
                    }
                } else {
                    mixToken(token)
                }
            }

            // Whatever follows the keys is the payload, together with its tag once a key has been
            // mixed in.
            val payload = symmetric.decryptAndHash(message.copyOfRange(position, message.size))
            messageIndex++
            return payload
        } catch (error: NoiseException) {
            failed = true
            throw error
        }
    }

    /** The two transport ciphers; a completed handshake can be split only once. */
    fun split(): Pair<CipherState, CipherState> {
        if (!isComplete || splitTaken) throw NoiseException("handshake cannot be split")
        splitTaken = true
        return symmetric.split()
    }

    private fun ensureTurn(writing: Boolean) {
        if (failed || isComplete) throw NoiseException("handshake is no longer active")
        // For example, a responder writing at index 1 gives initiator false and even-index false,
        // which are equal, so the direction matches writing = true and is accepted.
        if (writing != (initiator == (messageIndex % 2 == 0)))
            throw NoiseException("unexpected handshake direction")
    }

    private fun mixEphemeral(key: ByteArray) {
        symmetric.mixHash(key)
        // In the psk pattern the ephemeral public key is also mixed into the key.
        if (pattern == Pattern.NNpsk0) symmetric.mixKey(key)
    }

    /** The token tables order each DH after the keys it needs. */
    private fun mixToken(token: Token) {
        when (token) {
            // ES and SE pair one side's ephemeral key with the other side's static key, so each
            // role takes the private half it holds and the public half it received.
            Token.EE -> symmetric.mixKey(X25519.dh(ephemeral!!.privateKey, remoteEphemeral!!))
            Token.ES -> symmetric.mixKey(
                if (initiator) X25519.dh(ephemeral!!.privateKey, remoteStatic!!)
                else X25519.dh(localStatic!!.privateKey, remoteEphemeral!!)
            )
            Token.SE -> symmetric.mixKey(
                if (initiator) X25519.dh(localStatic!!.privateKey, remoteEphemeral!!)
                else X25519.dh(ephemeral!!.privateKey, remoteStatic!!)
            )
            Token.SS -> symmetric.mixKey(X25519.dh(localStatic!!.privateKey, remoteStatic!!))
            Token.PSK -> symmetric.mixKeyAndHash(psk!!)
            Token.E, Token.S -> throw NoiseException("unexpected DH token")
        }
    }

    /** Bytes a handshake message adds to its payload: 32-byte keys plus 16-byte AEAD tags once a key is mixed in. */
    private fun messageOverhead(tokens: List<Token>): Int {
        // Tracks key state on a local copy without touching symmetric; for example, IK message 1
        // gives E 32, then ES sets a key, so S costs 48 and the payload tag 16, for an overhead of
        // 96.
        var hasKey = symmetric.hasKey
        var overhead = 0
        for (token in tokens) when (token) {
            Token.E -> {
                overhead += 32
                // In NNpsk0, mixEphemeral also mixes the ephemeral key into the cipher key, so
                // every later item carries a tag.
                if (pattern == Pattern.NNpsk0) hasKey = true
            }
            Token.S -> overhead += 32 + if (hasKey) 16 else 0
            else -> hasKey = true
        }
        return overhead + if (hasKey) 16 else 0
    }
}
