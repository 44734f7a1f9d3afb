/*
 * Tests HandshakeState for the NN, NNpsk0, IK and XX patterns by pairing an initiator with a
 * responder and feeding each written message to the other side's readMessage. The shared helper
 * runs the whole handshake, checks that both handshake hashes agree, and splits each side into two
 * CipherStates. It then checks traffic in both directions, a failed tag and the plaintext size
 * limit. The failure tests expect a NoiseException on the first message that depends on a
 * mismatched PSK, static key or prologue, and they expect a state that has failed once to refuse
 * later steps.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.X25519
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull

class NoisePatternsTest {
    /**
     * The protocol tag bytes followed by the single byte 4. Both sides must use the same bytes, as
     * the IK test shows by changing both the tag and the byte.
     */
    private val prologue = "MINEDROP/2".encodeToByteArray() + 4

    /** Runs the handshake to the end, alternating writers, and checks the transport ciphers. */
    private fun complete(initiator: HandshakeState, responder: HandshakeState, messages: Int) {
        // Writer and reader swap after each message: message 1 goes from initiator to responder,
        // message 2 comes back, and for XX message 3 goes forward again.
        var writer = initiator
        var reader = responder
        repeat(messages) {
            // Payloads are empty, so each read must return an empty array.
            assertContentEquals(ByteArray(0), reader.readMessage(writer.writeMessage()))
            // The also block runs after reader has been read, so writer takes the old reader and
            // reader takes the old writer, which swaps them.
            writer = reader.also { reader = writer }
        }
        assertContentEquals(initiator.handshakeHash, responder.handshakeHash)
        // split gives the initiator-to-responder cipher first on both sides, so the initiator
        // takes the pair as (send, receive) and the responder as (receive, send).
        val (initiatorSend, initiatorReceive) = initiator.split()
        val (responderReceive, responderSend) = responder.split()
        val ad = ByteArray(0)
        // Two rounds in each direction, so the second message, under the next nonce, must also
        // decrypt.
        repeat(2) { n ->
            val message = "message $n".encodeToByteArray()
            assertContentEquals(message, responderReceive.decryptWithAd(ad, initiatorSend.encryptWithAd(ad, message)))
            assertContentEquals(message, initiatorReceive.decryptWithAd(ad, responderSend.encryptWithAd(ad, message)))
        }
        // A tampered message fails its tag, and an oversized one is refused before encryption.
        val sealed = initiatorSend.encryptWithAd(ad, byteArrayOf(1, 2, 3))
        // Flips the lowest bit of the first ciphertext byte.
        sealed[0] = (sealed[0].toInt() xor 1).toByte()
        assertFailsWith<NoiseException> { responderReceive.decryptWithAd(ad, sealed) }
        // One byte over MAX_PLAINTEXT_SIZE must throw while encrypting, not later when decrypting.
        assertFailsWith<NoiseException> { initiatorSend.encryptWithAd(ad, ByteArray(CipherState.MAX_PLAINTEXT_SIZE + 1)) }
    }

    @Test
    fun `NN and NNpsk0 complete, and a different PSK fails the first message`() {
        // NN takes two messages and no static keys.
        complete(HandshakeState(Pattern.NN, true, prologue), HandshakeState(Pattern.NN, false, prologue), 2)
        val psk = ByteArray(32) { 7 }
        complete(
            HandshakeState(Pattern.NNpsk0, true, prologue, psk = psk),
            HandshakeState(Pattern.NNpsk0, false, prologue, psk = psk),
            2,
        )
        // A responder with a different PSK, every byte 8 instead of 7.
        val responder = HandshakeState(Pattern.NNpsk0, false, prologue, psk = ByteArray(32) { 8 })
        val first = HandshakeState(Pattern.NNpsk0, true, prologue, psk = psk).writeMessage()
        // With psk0 the PSK is mixed in before the first message, so the mismatch fails on the
        // responder's first read.
        assertFailsWith<NoiseException> { responder.readMessage(first) }
        assertFalse(responder.isComplete)
        // A 31-byte PSK is refused when the state is built.
        assertFailsWith<NoiseException> { HandshakeState(Pattern.NNpsk0, true, prologue, psk = ByteArray(31)) }
    }

    @Test
    fun `IK completes with the responder key known and fails with a wrong one`() {
        val initiatorKey = X25519.keyPair()
        val responderKey = X25519.keyPair()
        // The IK initiator is given its own key pair and the responder's public key up front; the
        // responder gets only its own key pair.
        val initiator = HandshakeState(Pattern.IK, true, prologue, initiatorKey, responderKey.publicKey)
        val responder = HandshakeState(Pattern.IK, false, prologue, responderKey)
        complete(initiator, responder, 2)
        // The responder learns the initiator's static key during the handshake.
        assertContentEquals(initiatorKey.publicKey, responder.remoteStaticKey)

        val stranger = HandshakeState(Pattern.IK, true, prologue, initiatorKey, X25519.keyPair().publicKey)
        // The initiator aimed at an unrelated public key, so the real responder's first read
        // fails.
        assertFailsWith<NoiseException> { HandshakeState(Pattern.IK, false, prologue, responderKey).readMessage(stranger.writeMessage()) }
        // A different prologue (another selector byte) fails the same way.
        val other = HandshakeState(Pattern.IK, true, "MINEDROP/1".encodeToByteArray() + 2, initiatorKey, responderKey.publicKey)
        assertFailsWith<NoiseException> { HandshakeState(Pattern.IK, false, prologue, responderKey).readMessage(other.writeMessage()) }
    }

    @Test
    fun `XX exchanges both static keys, and a tampered message fails the handshake`() {
        val initiatorKey = X25519.keyPair()
        val responderKey = X25519.keyPair()
        val initiator = HandshakeState(Pattern.XX, true, prologue, initiatorKey)
        val responder = HandshakeState(Pattern.XX, false, prologue, responderKey)
        // An XX responder knows no remote static key before any message.
        assertNull(responder.remoteStaticKey)
        // XX takes three messages.
        complete(initiator, responder, 3)
        assertContentEquals(responderKey.publicKey, initiator.remoteStaticKey)
        assertContentEquals(initiatorKey.publicKey, responder.remoteStaticKey)

        val first = HandshakeState(Pattern.XX, true, prologue, initiatorKey)
        val second = HandshakeState(Pattern.XX, false, prologue, responderKey)
        second.readMessage(first.writeMessage())
        val reply = second.writeMessage()
        // Byte 40 lies after the 32-byte ephemeral key that opens the reply, inside the encrypted
        // static key, so flipping it must fail the tag check.
        reply[40] = (reply[40].toInt() xor 1).toByte()
        assertFailsWith<NoiseException> { first.readMessage(reply) }
        // A failed state refuses every later step.
        assertFailsWith<NoiseException> { first.writeMessage() }
        // The name follows the Noise form: pattern, DH function, cipher and hash joined by
        // underscores.
        assertEquals("Noise_XX_25519_ChaChaPoly_BLAKE2b", Pattern.XX.protocolName)
    }
}
