package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.noise.NoiseException
import org.bouncycastle.crypto.InvalidCipherTextException
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter

/** The Noise ChaChaPoly cipher functions (RFC 8439 AEAD_CHACHA20_POLY1305). */
object ChaChaPoly {
    fun encrypt(key: ByteArray, nonce: ULong, ad: ByteArray, plaintext: ByteArray): ByteArray =
        run(true, key, nonce, ad, plaintext)

    /** Throws [NoiseException] when the tag does not verify. */
    fun decrypt(key: ByteArray, nonce: ULong, ad: ByteArray, ciphertext: ByteArray): ByteArray {
        // An input this short cannot hold the 16-byte Poly1305 tag, so it is refused before the
        // cipher sees it.
        if (ciphertext.size < 16) throw NoiseException("ciphertext is shorter than its tag")
        return try {
            run(false, key, nonce, ad, ciphertext)
        } catch (_: InvalidCipherTextException) {
            throw NoiseException("Noise authentication failed")
        }
    }

    private fun run(encrypt: Boolean, key: ByteArray, nonce: ULong, ad: ByteArray, input: ByteArray): ByteArray {
        // A fresh cipher per call: the nonce is 4 zero bytes followed by n as little-endian 64 bits.
        val cipher = ChaCha20Poly1305()
        // 128 is the tag length in bits, which gives the 16-byte tag appended on encrypt.
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonceBytes(nonce), ad))
        // getOutputSize adds the tag length when encrypting and takes it off when decrypting.
        val output = ByteArray(cipher.getOutputSize(input.size))
        val written = cipher.processBytes(input, 0, input.size, output, 0)
        cipher.doFinal(output, written)
        return output
    }

    /**
     * Example: n = 1 gives 00 00 00 00 01 00 00 00 00 00 00 00.
     */
    private fun nonceBytes(n: ULong): ByteArray = ByteArray(12).also { bytes ->
        for (i in 0 until 8) bytes[4 + i] = (n shr (8 * i)).toByte()
    }
}
