@file:JvmName("FirstConnectionKt")

package com.fenlefen.minedrop.session

/** Base32 (Crockford alphabet) code over the first 80 bits of the handshake hash, in groups of four. */
fun verificationCode(handshakeHash: ByteArray): String {
    // 64 bytes is the full BLAKE2b output; only the first 10 are encoded.
    require(handshakeHash.size == 64) { "expected BLAKE2b handshake hash" }
    val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    val builder = StringBuilder()
    var value = 0
    var bits = 0
    // 10 bytes give 80 bits, exactly 16 five-bit symbols, so no bits are left over, e.g.
    // "ABCD-EFGH-JKMN-PQRS".
    for (byte in handshakeHash.take(10)) {
        value = (value shl 8) or (byte.toInt() and 0xff)
        bits += 8
        while (bits >= 5) {
            bits -= 5
            builder.append(alphabet[(value ushr bits) and 0x1f])
        }
    }
    return builder.toString().chunked(4).joinToString("-")
}
