package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import java.util.concurrent.atomic.AtomicReference

/**
 * Open a trusted connection to a paired device, dialing the [endpoint] host/port when given
 * or the peer's last-known endpoint otherwise.
 */
internal suspend fun openConnection(
    store: Store,
    peer: Peer,
    endpoint: DeviceEndpoint?,
    config: SessionConfig,
    selector: Int,
    slot: AtomicReference<SecureSession?>,
    versions: List<Int>
): SecureSession {
    // Check the peer is still authorized before connecting.
    store.authorize(peer) { }.close()
    val host = endpoint?.host ?: peer.last_host ?: throw TransportException("peer has no host")
    // A stored port outside 1..65535 counts as missing and fails here instead of at dial time.
    val port = endpoint?.port ?: peer.last_port?.let { if (it in 1..65535) it.toInt() else null }
    ?: throw TransportException("peer has no valid port")
    val session = Connector.connect(host, port, store, config, selector, null, peer.static_public)
    // This is set before trust binding and negotiation so the caller holds the session if either
    // throws.
    slot.set(session)
    session.bindTrust(store, peer)
    Connector.negotiate(session, versions)
    session.startKeepAlive()
    return session
}
