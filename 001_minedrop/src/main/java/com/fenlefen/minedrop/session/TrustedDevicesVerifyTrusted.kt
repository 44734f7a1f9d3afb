/*
 * Pairs with a remote device and stores it as trusted: establish gets a verifier closure over
 * permit, store, compare and this scope, the connection is published, then the peer is saved with
 * permit's authorization before the session binds it and confirms the commit.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Establishes a verified connection, records the remote device as trusted in [store]
 * and returns once the session has confirmed the trust commit.
 */
internal suspend fun CoroutineScope.verifyTrusted(
    establish: suspend (verifier: suspend (PairingChallenge) -> Boolean) -> VerifiedConnection,
    connection: AtomicReference<VerifiedConnection?>,
    name: (DeviceIdentity) -> String,
    store: Store,
    permit: AtomicReference<TrustAuthorization?>,
    endpoint: DeviceEndpoint?,
    initiator: Boolean,
    compare: suspend (PairingChallenge) -> Boolean,
): TrustedConnection {
    val established = establish(TrustedDevicesVerifyTrustedVerifiedClosure(permit, store, compare, this))
    connection.set(established)
    // Stops here if the scope was cancelled during pairing, before anything is written to store.
    currentCoroutineContext().ensureActive()
    val deviceName = name(established.remoteIdentity).also {
        require(it.isNotBlank()) { "device name is empty" }
    }
    // Throws IllegalStateException if establish returned while permit still holds no
    // authorization.
    val authorization = checkNotNull(permit.get())
    // Host and port are both null when endpoint is null.
    val peer = store.trust(
        authorization,
        deviceName,
        endpoint?.host,
        endpoint?.port,
    )
    established.session.bindTrust(store, peer)
    established.session.confirmTrustCommitted(initiator)
    return TrustedConnection(established.session, peer)
}
