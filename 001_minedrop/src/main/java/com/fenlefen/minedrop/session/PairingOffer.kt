/*
 * Wraps a freshly generated pairing URI that can be used once within ten minutes (600000 ms).
 * valid() checks the consumed flag and the time elapsed on the injected clock. revoke and consume
 * both set the flag, and consume does it atomically. availablePsk hands out the key without using
 * up the offer.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.Sodium
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

class PairingOffer private constructor(
    private val pairing: PairUri,
    private val clock: () -> Long,
) {
    /**
     * Read once at construction; expiresAt and valid both count from here.
     */
    private val createdAt = clock()
    private val consumed = AtomicBoolean(false)

    val name: String get() = pairing.name
    val uri: String get() = pairing.build()
    val expiresAt: Long get() = createdAt + TTL_MS
    val available: Boolean get() = valid()

    fun revoke() {
        consumed.set(true)
    }

    /**
     * Returns the key while the offer is still valid, without consuming the offer.
     */
    internal fun availablePsk(): ByteArray? = if (valid()) pairing.psk else null

    internal fun consume() {
        // compareAndSet lets only the first of several concurrent callers succeed; a revoked or
        // expired offer throws.
        if (!valid() || !consumed.compareAndSet(false, true)) throw HandshakeRejected()
    }

    private fun valid(): Boolean {
        val elapsed = clock() - createdAt
        // A negative elapsed time, from a clock that went backwards, also counts as invalid.
        return !consumed.get() && elapsed >= 0L && elapsed < TTL_MS
    }

    companion object {
        const val TTL_MS: Long = 10L * 60L * 1000L

        @OptIn(ExperimentalTime::class)
        fun create(
            host: String,
            port: Int,
            name: String,
            clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
        ): PairingOffer {
            // Initialized before the 32 random key bytes are drawn.
            Sodium.ensureInit()
            return PairingOffer(PairUri(host, port, Sodium.randomBytes(32), name), clock)
        }
    }
}
