package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.Blake2b

/**
 * Noise SymmetricState: the handshake's `ck` (chaining key) and `h` (transcript hash),
 * plus the handshake [CipherState].
 */
internal class SymmetricState(protocolName: String) {
    private val cipher = CipherState() // holds the current handshake key `k`

    /**
     * hash variable h and chaining key ck. If len(protocol_name) <= HASHLEN: pad right to HASHLEN
     * with zeros, otherwise h = HASH(protocol_name). Then set ck = h.
     */
    private var hash: ByteArray =
            protocolName.encodeToByteArray().let { if (it.size <= 64) it.copyOf(64) else Blake2b.hash512(it) }

    /**
     * A 30-byte protocol name gives h as those bytes plus 34 zeros, and ck starts as a separate
     * copy of it.
     */
    private var chainingKey: ByteArray = hash.copyOf(hash.size)

    /** true once the cipher holds a key. */
    val hasKey: Boolean get() = cipher.hasKey

    /** A copy of the current transcript hash h. */
    val handshakeHash: ByteArray get() = hash.copyOf(hash.size)

    /** MixKey: ck, temp_k = HKDF(ck, ikm, 2); use temp_k as the handshake key. */
    fun mixKey(inputKeyMaterial: ByteArray) {
        val derived = Blake2b.hkdf(chainingKey, inputKeyMaterial, 2)
        chainingKey = derived[0]
        cipher.initializeKey(derived[1].copyOf(32)) // HKDF already yields HASHLEN; take CipherKey
    }

    /** MixHash: h = HASH(h ‖ data). */
    fun mixHash(message: ByteArray) {
        // h is replaced rather than mutated, so arrays already returned by handshakeHash keep
        // their value.
        hash = Blake2b.hash512(hash + message)
    }

    /** MixKeyAndHash: ck, th, temp_k = HKDF(ck, ikm, 3). */
    fun mixKeyAndHash(inputKeyMaterial: ByteArray) {
        val derived = Blake2b.hkdf(chainingKey, inputKeyMaterial, 3)
        chainingKey = derived[0]
        mixHash(derived[1])
        cipher.initializeKey(derived[2].copyOf(32)) // HKDF already yields HASHLEN; take CipherKey
    }

    /** EncryptAndHash: ct = cipher.encryptWithAd(h, plaintext), then mixHash(ct). */
    fun encryptAndHash(plaintext: ByteArray): ByteArray {
        // h is used as associated data before it is updated, and mixing first would make the
        // peer's decryption fail.
        val ciphertext = cipher.encryptWithAd(hash, plaintext)
        mixHash(ciphertext)
        return ciphertext
    }

    /** DecryptAndHash: pt = cipher.decryptWithAd(h, ct), then mixHash(ct). */
    fun decryptAndHash(ciphertext: ByteArray): ByteArray {
        // The ciphertext, not the plaintext, is hashed so that both sides end with the same h.
        val plaintext = cipher.decryptWithAd(hash, ciphertext)
        mixHash(ciphertext)
        return plaintext
    }

    /** Split: (c1, c2) = HKDF(ck, ""); each truncated to a 32-byte cipher key. */
    fun split(): Pair<CipherState, CipherState> {
        // Split uses empty input key material, with the first output keying c1 and the second c2.
        val derived = Blake2b.hkdf(chainingKey, ByteArray(0), 2)
        val c1 = CipherState(derived[0].copyOf(32))
        val c2 = CipherState(derived[1].copyOf(32))
        return c1 to c2
    }

}
