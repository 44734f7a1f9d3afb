package com.fenlefen.minedrop.crypto

import java.security.SecureRandom

/** Random bytes from the platform CSPRNG; on the JVM nothing needs initialising. */
object Sodium {
    internal val random = SecureRandom()

    /**
     * A no-op, so callers may call it any number of times.
     */
    fun ensureInit() = Unit

    fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
}
