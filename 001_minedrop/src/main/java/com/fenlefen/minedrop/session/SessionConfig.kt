/*
 * Holds session timeouts and an injectable clock; construction fails unless handshake and idle
 * timeouts pass checkTimeout.
 */
package com.fenlefen.minedrop.session

import kotlin.time.Clock

class SessionConfig(
    val handshakeMs: Long = 10_000,
    val idleMs: Long = 30_000,
    val keepAliveMs: Long = 10_000,
    val clock: () -> TimestampMs = { Clock.System.now().toEpochMilliseconds() },
) {
    init {
        checkTimeout(handshakeMs)
        checkTimeout(idleMs)
    }
}
