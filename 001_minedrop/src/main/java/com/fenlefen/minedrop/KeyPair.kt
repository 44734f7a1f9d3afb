package com.fenlefen.minedrop

/** A raw X25519 key pair: both keys are 32 bytes. */
class KeyPair(val publicKey: ByteArray, val privateKey: ByteArray) {
    // The private key is never printed.
    override fun toString(): String = "KeyPair(publicKey=${publicKey.toHexString()}, privateKey=redacted)"
}
