/*
 * Guards one device's authorization for an epoch: after it is closed or revoked, check() throws,
 * and revoke and close each act at most once.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.TrustRevoked
import java.util.concurrent.atomic.AtomicBoolean

class TrustAuthorization(
    val identity: DeviceIdentity,
    val epoch: Long,
    val requiresTrust: Boolean,
    private val store: Store,
    private val onRevoked: () -> Unit
) : AutoCloseable {
    private val ended = AtomicBoolean(false)
    private val revoked = AtomicBoolean(false)

    val isRevoked: Boolean
        get() = revoked.get()

    /** Throws [TrustRevoked] once closed or revoked; otherwise lets the store verify this authorization. */
    fun check() {
        if (ended.get() || revoked.get()) throw TrustRevoked()
        store.check(this)
    }

    fun revoke() {
        // compareAndSet lets only the first of several concurrent revoke calls run onRevoked.
        if (revoked.compareAndSet(false, true)) onRevoked()
    }

    override fun close() {
        // Repeated close calls release this authorization from the store only once.
        if (ended.compareAndSet(false, true)) store.release(this)
    }
}
