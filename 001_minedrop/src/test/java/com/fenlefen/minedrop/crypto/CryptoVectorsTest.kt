/*
 * Checks the crypto primitives against fixed known-answer vectors and basic properties. It covers
 * BLAKE2b one-shot and streaming digests, HKDF output blocks, X25519 agreement and rejection of
 * bad points, and ChaChaPoly encryption, decryption and tag checking.
 */
package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.noise.NoiseException
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CryptoVectorsTest {
    /**
     * Accepts hex with spaces for readability; the spaces are stripped before parsing.
     */
    private fun hex(value: String) = value.replace(" ", "").hexToByteArray()

    @Test
    fun `BLAKE2b matches RFC 7693 and its stream matches the one-shot digest`() {
        val abc = "abc".encodeToByteArray()
        assertEquals(
            "ba80a53f981c4d0d6a2797b69f12f6e94c212f14685ac4b74b12bb6fdbffa2d1" +
                "7d87c5392aab792dc252d5de4533cc9518d38aa8dbf1925ab92386edd4009923",
            Blake2b.hash512(abc).toHexString(),
        )
        // BLAKE2b with a 32-byte output is its own function, not a truncated BLAKE2b-512.
        assertEquals("bddd813c634239723171ef3fee98579b94964e3bb1cb3e427262c8c068d52319", Blake2b.hash256(abc).toHexString())
        // Feeding the input in two updates must give the same digest as hashing it whole; use
        // closes the stream afterwards.
        val streamed = Blake2b256Stream().use { stream ->
            stream.update("a".encodeToByteArray())
            stream.update("bc".encodeToByteArray())
            stream.finish()
        }
        assertContentEquals(Blake2b.hash256(abc), streamed)
    }

    @Test
    fun `HKDF is HMAC-BLAKE2b chained as the Noise specification says`() {
        // Reference values from Python's hmac over hashlib.blake2b.
        val outputs = Blake2b.hkdf(ByteArray(64) { it.toByte() }, "input key material".encodeToByteArray(), 3)
        assertEquals(
            listOf(
                "a94ec1ceaa5ac0280eafc97980003e4019176e4bf7c914c45fb0bbda0b22a9954d01f3697bbf32817ed0fccbf6dd1ebd24c0b05611051e63dc56e131af4f7c10",
                "f9d83f6c5d34695529eb8e35c8a2ed78658092e7c3b38fdf0cea2a2096b6f6e542af644e298508f37da08860db285a8ad4b604c1f160f23356df6b28c183508d",
                "bb6f14b645bac5dd79c98ce583e3357b43b431c22400c9b79d690c1d2fe2d391ab8372b0b08553b56e802dc6badace75398c1b8a973d0aab18d857d431c3a48f",
            ),
            outputs.map { it.toHexString() },
        )
    }

    @Test
    fun `X25519 matches RFC 7748 and refuses a low-order point`() {
        val alice = hex("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")
        val bobPublic = hex("de9edb7d7b7dc1b4d35b61c2ece435373f8343c85b78674dadfc7e146f882b4f")
        assertEquals(
            "4a5d9d5ba4ce2de1728e3bf480350f25e07e21c947d19e3376f09b3c1e161742",
            X25519.dh(alice, bobPublic).toHexString(),
        )
        val pair = X25519.keyPair()
        val other = X25519.keyPair()
        // Two fresh key pairs must derive the same shared secret from either side.
        assertContentEquals(X25519.dh(pair.privateKey, other.publicKey), X25519.dh(other.privateKey, pair.publicKey))
        // Both calls must throw NoiseException rather than return a secret; the second passes a
        // point one byte short.
        assertFailsWith<NoiseException> { X25519.dh(alice, ByteArray(32)) }
        assertFailsWith<NoiseException> { X25519.dh(alice, ByteArray(31)) }
    }

    @Test
    fun `ChaChaPoly matches RFC 8439 A_5 with the Noise nonce and fails on a bad tag`() {
        val key = hex("1c9240a5eb55d38af333888604f6b5f0473917c1402b80099dca5cbc207075c0")
        val ad = hex("f33388860000000000004e91")
        // Nonce 00000000 0102030405060708 is the Noise layout for n = 0x0807060504030201.
        val nonce = 0x0807060504030201uL
        // The sealed message is the ciphertext followed by a 16-byte tag, which is the last hex
        // piece.
        val sealed = hex(
            "64a0861575861af460f062c79be643bd5e805cfd345cf389f108670ac76c8cb2" +
                "4c6cfc18755d43eea09ee94e382d26b0bdb7b73c321b0100d4f03b7f355894cf" +
                "332f830e710b97ce98c8a84abd0b948114ad176e008d33bd60f982b1ff37c855" +
                "9797a06ef4f0ef61c186324e2b3506383606907b6a7c02b0f9f6157b53c867e4" +
                "b9166c767b804d46a59b5216cde7a4e99040c5a40433225ee282a1b0a06c523e" +
                "af4534d7f83fa1155b0047718cbc546a0d072b04b3564eea1b422273f548271a" +
                "0bb2316053fa76991955ebd63159434ecebb4e466dae5a1073a6727627097a10" +
                "49e617d91d361094fa68f0ff77987130305beaba2eda04df997b714d6c6f2c29" +
                "a6ad5cb4022b02709b" + "eead9d67890cbb22392336fea1851f38",
        )
        val text = "Internet-Drafts are draft documents valid for a maximum of six months and may be " +
            "updated, replaced, or obsoleted by other documents at any time. It is inappropriate to use " +
            "Internet-Drafts as reference material or to cite them other than as /\u201cwork in progress./\u201d"
        assertEquals(text, ChaChaPoly.decrypt(key, nonce, ad, sealed).decodeToString())
        // Encryption is deterministic for a fixed key and nonce, so re-encrypting the text must
        // reproduce sealed exactly.
        assertContentEquals(sealed, ChaChaPoly.encrypt(key, nonce, ad, text.encodeToByteArray()))
        // Flips the low bit of the last byte, which lies in the tag, so decryption must fail.
        sealed[sealed.size - 1] = (sealed.last().toInt() xor 1).toByte()
        assertFailsWith<NoiseException> { ChaChaPoly.decrypt(key, nonce, ad, sealed) }
        // Fifteen bytes is shorter than a tag, so this input must be refused.
        assertFailsWith<NoiseException> { ChaChaPoly.decrypt(key, nonce, ad, ByteArray(15)) }
    }
}
