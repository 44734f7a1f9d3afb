package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope

/** Entry points for pairing with and connecting to trusted devices. */
object TrustedDevices {
    /** Selector used when opening trusted-device sessions. */
    const val SELECTOR: Int = 4

    /**
     * Pair this device with the endpoint for the first time: establish a first connection
     * and let [compare] confirm the pairing challenge.
     *
     * @throws TrustRevoked if trust in the remote device is revoked while pairing is in progress
     */
    suspend fun pair(
        endpoint: DeviceEndpoint,
        name: String,
        store: Store,
        compare: suspend (PairingChallenge) -> Boolean,
        config: SessionConfig = SessionConfig(),
    ): TrustedConnection {
        // A blank name is rejected before any connection is attempted.
        require(name.isNotBlank()) { "device name is empty" }
        return verify(store, { name }, endpoint, compare, initiator = true) { authenticate ->
            val identity = store.identity(X25519::keyPair)
            FirstConnection.connect(endpoint, identity, authenticate, config)
        }
    }

    /**
     * Open an authenticated session with a trusted peer.
     */
    suspend fun open(
        peer: Peer,
        endpoint: DeviceEndpoint,
        store: Store,
        config: SessionConfig = SessionConfig(),
    ): SecureSession =
        Connector.open(peer, store, config, listOf(2), endpoint, SELECTOR)

    internal suspend fun accept(
        pending: PendingFirstConnection,
        store: Store,
        handler: TrustedConnectionHandler,
    ): TrustedConnection =
        verify(store, handler.deviceName, endpoint = null, handler.compare, initiator = false) {
            // An accepted connection has no endpoint to report, so the pending connection performs
            // verification itself.
            pending.verify(it)
        }

    private suspend fun verify(
        store: Store,
        name: (DeviceIdentity) -> String,
        endpoint: DeviceEndpoint?,
        compare: suspend (PairingChallenge) -> Boolean,
        initiator: Boolean,
        establish: suspend (suspend (PairingChallenge) -> Boolean) -> VerifiedConnection,
    ): TrustedConnection {
        // Both references are filled from inside the verification scope and read here afterwards,
        // including during cleanup after a failure.
        val permit = AtomicReference<TrustAuthorization?>()
        val connection = AtomicReference<VerifiedConnection?>()
        // The established session is only handed over once verification has completed.
        var completed = false
        try {
            val trusted =
                try {
                    coroutineScope {
                        verifyTrusted(establish, connection, name, store, permit, endpoint, initiator, compare)
                    }
                } catch (cancelled: CancellationException) {
                    // A revoked trust cancels the pairing scope; report it as TrustRevoked.
                    if (permit.get()?.isRevoked == true) throw TrustRevoked()
                    // Any other cancellation, including the caller's own, is rethrown unchanged.
                    throw cancelled
                }
            // Set only after the scope returns normally; an exception leaves it false so the
            // finally block closes the session.
            completed = true
            return trusted
        } finally {
            // The pairing permit is always released, whether verification succeeded, failed or was
            // cancelled.
            permit.get()?.close()
            // The session is closed only when verification did not finish, so a successful caller
            // keeps ownership of the established connection.
            if (!completed) connection.get()?.session?.close()
        }
    }
}
