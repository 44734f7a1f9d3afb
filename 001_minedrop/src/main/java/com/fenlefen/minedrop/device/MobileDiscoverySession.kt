/*
 * Suspending, nullable lookup of a DiscoveryRecord by key, plus close to end the session.
 */
package com.fenlefen.minedrop.device

interface MobileDiscoverySession {
    suspend fun resolve(key: String): DiscoveryRecord?

    fun close()
}
