package com.fenlefen.minedrop.crypto

import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/** Unkeyed BLAKE2b digests and the Noise HKDF over HMAC-BLAKE2b-512. */
object Blake2b {
    /** BLAKE2b with a 32-byte digest length (libsodium's generichash default). */
    fun hash256(data: ByteArray): ByteArray = digest(Blake2bDigest(256), data)

    /** BLAKE2b-512, the Noise HASH function (HASHLEN 64). */
    fun hash512(data: ByteArray): ByteArray = digest(Blake2bDigest(512), data)

    /**
     * Noise HKDF: temp = HMAC(ck, ikm); output1 = HMAC(temp, 0x01);
     * output(i) = HMAC(temp, output(i-1) ‖ i). Returns [n] outputs of 64 bytes each.
     */
    fun hkdf(chainingKey: ByteArray, inputKeyMaterial: ByteArray, n: Int): List<ByteArray> {
        val temp = hmac(chainingKey, inputKeyMaterial)
        val outputs = ArrayList<ByteArray>(n)
        // Starts empty, so the first output is HMAC(temp, 0x01); each later output chains the
        // previous 64-byte output before its index byte.
        var previous = ByteArray(0)
        for (i in 1..n) {
            // The index is a single byte: output 1 appends 0x01, output 2 appends 0x02.
            previous = hmac(temp, previous + i.toByte())
            outputs += previous
        }
        return outputs
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        // A new HMac per call, so no state carries between calls; macSize is 64, the BLAKE2b-512
        // digest size.
        val mac = HMac(Blake2bDigest(512))
        mac.init(KeyParameter(key))
        mac.update(data, 0, data.size)
        return ByteArray(mac.macSize).also { mac.doFinal(it, 0) }
    }

    private fun digest(digest: Blake2bDigest, data: ByteArray): ByteArray {
        digest.update(data, 0, data.size)
        return ByteArray(digest.digestSize).also { digest.doFinal(it, 0) }
    }
}
