/*
 * Pairs with a resolved device at one endpoint and returns the stored peer. The comparison
 * callback given to TrustedDevices.pair first records that the user was prompted. It then refuses
 * a challenge whose identity hint differs from the one seen in discovery, and only after that asks
 * the caller to compare codes. After pairing, Bye is sent, and the session is closed on both the
 * success and the failure path.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.wire.Bye
import java.util.concurrent.atomic.AtomicReference

internal class DeviceConnectionsPairClosure(
    private val resolved: DeviceConnections.Resolved,
    private val connections: DeviceConnections,
    private val prompted: AtomicReference<Boolean?>,
    private val compare: suspend (PairingChallenge) -> Boolean,
) : suspend (DeviceEndpoint) -> Peer {
    override suspend fun invoke(endpoint: DeviceEndpoint): Peer {
        val connection = TrustedDevices.pair(
            endpoint,
            resolved.name,
            connections.store,
            { challenge: PairingChallenge ->
                prompted.set(true)
                // When no hint was resolved, any identity reaches the user's comparison; a
                // differing hint throws DeviceIdentityChanged before a code is shown.
                if (resolved.hint != null &&
                    DiscoveryTxt.identityHint(challenge.remoteIdentity) != resolved.hint
                ) throw DeviceIdentityChanged()
                compare(challenge)
            },
            connections.config,
        )
        val peer = try {
            connection.session.send(Bye)
            connection.peer
        } catch (throwable: Throwable) {
            connection.session.close()
            throw throwable
        }
        connection.session.close()
        return peer
    }
}
