/*
 * Generates X25519 key pairs from the SecureRandom held in Sodium and computes Diffie-Hellman
 * shared secrets with Bouncy Castle's RFC 7748 code. Wrong key sizes and failed agreements both
 * become NoiseException, so handshake callers catch a single exception type.
 */
package com.fenlefen.minedrop.crypto

import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.noise.NoiseException
import org.bouncycastle.math.ec.rfc7748.X25519 as Curve

/** X25519 key generation and Diffie-Hellman. */
object X25519 {
    fun keyPair(): KeyPair {
        val privateKey = ByteArray(Curve.SCALAR_SIZE)
        Curve.generatePrivateKey(Sodium.random, privateKey)
        val publicKey = ByteArray(Curve.POINT_SIZE)
        // The public key is derived from the private key that was just filled, so these two steps
        // must run in this order.
        Curve.generatePublicKey(privateKey, 0, publicKey, 0)
        return KeyPair(publicKey, privateKey)
    }

    /** Throws [NoiseException] for a wrong key length or an all-zero (low-order) result. */
    fun dh(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        if (privateKey.size != Curve.SCALAR_SIZE || publicKey.size != Curve.POINT_SIZE) {
            throw NoiseException("X25519 keys must be 32 bytes")
        }
        val shared = ByteArray(Curve.POINT_SIZE)
        // calculateAgreement returns false when the shared result is all zeros, which happens for
        // low-order public points.
        if (!Curve.calculateAgreement(privateKey, 0, publicKey, 0, shared, 0)) {
            throw NoiseException("X25519 produced a low-order result")
        }
        return shared
    }
}
