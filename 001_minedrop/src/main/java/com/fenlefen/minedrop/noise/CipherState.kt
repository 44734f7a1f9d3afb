/*
 * Holds an optional 32-byte key and a counter n used as the nonce for each ChaCha20-Poly1305 call,
 * which advances only after ChaChaPoly returns, so calls must follow message order. With no key,
 * data passes through as a copy. initializeKey resets n to zero.
 */
package com.fenlefen.minedrop.noise

import com.fenlefen.minedrop.crypto.ChaChaPoly

/** Mutable CipherState with an implicit nonce. */
class CipherState(key: ByteArray? = null) {
    private var key: ByteArray? = null
    internal var n: ULong = 0u

    init {
        initializeKey(key)
    }

    /** Whether a ChaCha20-Poly1305 key is present. */
    val hasKey: Boolean get() = key != null

    internal fun initializeKey(key: ByteArray?) {
        if (key != null && key.size != 32) throw NoiseException("cipher key must be 32 bytes")
        this.key = key?.copyOf()
        n = 0u
    }

    fun encryptWithAd(associatedData: ByteArray, plaintext: ByteArray): ByteArray {
        val keyValue = key
        // The size limit counts the 16-byte tag when a key is present, so a 65,520-byte plaintext
        // gives 65,536 and is rejected.
        val output = plaintext.size.toLong() + if (keyValue != null) 16 else 0
        if (output > MAX_MESSAGE_SIZE) throw MessageTooLarge(output)
        if (keyValue == null) return plaintext.copyOf()
        checkNonce()
        return ChaChaPoly.encrypt(keyValue, n, associatedData, plaintext).also { n += 1u }
    }

    fun decryptWithAd(associatedData: ByteArray, ciphertext: ByteArray): ByteArray {
        if (ciphertext.size > MAX_MESSAGE_SIZE) throw MessageTooLarge(ciphertext.size.toLong())
        val keyValue = key ?: return ciphertext.copyOf()
        checkNonce()
        return ChaChaPoly.decrypt(keyValue, n, associatedData, ciphertext).also { n += 1u }
    }

    @Throws(NonceExhausted::class)
    private fun checkNonce() {
        // MAX_VALUE is never used as a nonce, and every call throws from then on until
        // initializeKey resets n.
        if (n == ULong.MAX_VALUE) throw NonceExhausted()
    }

    companion object {
        const val MAX_MESSAGE_SIZE: Int = 65_535
        const val MAX_PLAINTEXT_SIZE: Int = MAX_MESSAGE_SIZE - 16
    }
}
