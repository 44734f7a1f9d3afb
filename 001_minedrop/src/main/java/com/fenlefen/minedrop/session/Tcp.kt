/*
 * Argument checks that throw TransportException.
 */
package com.fenlefen.minedrop.session

fun checkBuffer(buf: ByteArray, off: Int, len: Int) {
    // Subtracting avoids overflow in off + len: with size 10, off 8 and len 3, the check fails
    // because 8 > 7.
    if (off < 0 || len < 0 || off > buf.size - len) {
        throw TransportException("invalid TCP buffer range")
    }
}

internal fun checkTimeout(ms: Long) {
    if (ms !in 1..Int.MAX_VALUE.toLong()) {
        throw TransportException("invalid TCP timeout")
    }
}
