/*
 * Opens a secure session to one endpoint of a resolved peer. It uses TrustedDevices when the peer
 * lists version 2, and otherwise the connector limited to version 1. The endpoint is then stored
 * as the peer's last address. If storing fails, the new session is closed before the error is
 * rethrown, so the caller never receives an unusable session.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.store.Peer

internal class DeviceConnectionsOpenClosure(
    private val resolved: DeviceConnections.Resolved,
    private val peer: Peer,
    private val connections: DeviceConnections,
) : suspend (DeviceEndpoint) -> SecureSession {
    override suspend fun invoke(endpoint: DeviceEndpoint): SecureSession {
        val session = if (2 in resolved.versions) {
            TrustedDevices.open(peer, endpoint, connections.store, connections.config)
        } else {
            Connector.open(peer, connections.store, connections.config, listOf(1), endpoint)
        }
        try {
            connections.store.rememberEndpoint(peer, endpoint)
        } catch (throwable: Throwable) {
            session.close()
            throw throwable
        }
        return session
    }
}
