/*
 * Turns a connection target (nearby discovery, direct endpoint or legacy QR) into a Resolved
 * record of name, identity hint, protocol versions and endpoints, then pairs or opens a session by
 * handing those endpoints to attempt. pair sends legacy QR targets straight to Connector and
 * otherwise requires version 2. open checks the hint against the peer's stored static key and
 * accepts version 1 or 2. During pairing, the prompted reference is shared between the pair
 * closure and attempt's retry check.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceDirectory
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.noise.NoiseException
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import java.util.concurrent.atomic.AtomicReference

/** Resolves connection targets to endpoints and pairs with or opens sessions to devices. */
public class DeviceConnections(
    private val directory: DeviceDirectory,
    internal val store: Store,
    private val localName: String,
    internal val config: SessionConfig = SessionConfig()
) {
    /** Pairs with the target; once the comparison prompt was shown, no further endpoints are tried. */
    public suspend fun pair(
        target: ConnectionTarget,
        compare: suspend (PairingChallenge) -> Boolean
    ): Peer {
        if (target is ConnectionTarget.LegacyQr) {
            // Legacy QR pairing skips resolve and attempt, so endpoint fallback does not apply
            // here.
            return Connector.pair(target.pairing, store, localName, config)
        }
        val resolved = resolve(target)
        if (2 !in resolved.versions) throw DeviceUpdateRequired()
        // The closure receives this reference; retry allows the next endpoint only while it is not
        // true, so false or null both permit fallback.
        val prompted = AtomicReference<Boolean?>(false)
        return attempt(
            resolved.endpoints,
            retry = { prompted.get() != true },
            connect = DeviceConnectionsPairClosure(resolved, this, prompted, compare)
        )
    }

    /** Opens a session to a known peer, rejecting targets whose identity hint doesn't match it. */
    public suspend fun open(peer: Peer, target: ConnectionTarget): SecureSession {
        val resolved = resolve(target)
        // A null hint (legacy QR) skips the check; otherwise the hint derived from the peer's
        // stored static key must equal the advertised or given one.
        if (resolved.hint != null && resolved.hint != DiscoveryTxt.identityHint(DeviceIdentity(peer.static_public))) {
            throw DeviceIdentityChanged()
        }
        if (resolved.versions.none { it == 1 || it == 2 }) {
            throw DeviceUpdateRequired()
        }
        return attempt(resolved.endpoints, connect = DeviceConnectionsOpenClosure(resolved, peer, this))
    }

    private suspend fun resolve(target: ConnectionTarget): Resolved = when (target) {
        is ConnectionTarget.Nearby -> {
            val device = directory.resolve(target.serviceId) ?: throw DeviceUnavailable()
            // For "mdns:abc" the hint is "abc"; an id without the prefix is used whole.
            val hint = target.serviceId.removePrefix("mdns:")
            // The directory's answer must echo the requested id and advertise the same hint, or
            // the device is treated as a different identity.
            if (device.serviceId != target.serviceId || device.advertisement.identityHint != hint) {
                throw DeviceIdentityChanged()
            }
            Resolved(
                device.advertisement.name,
                hint,
                device.advertisement.versions,
                device.endpoints.toList()
            )
        }
        is ConnectionTarget.Direct -> Resolved(
            target.name,
            target.identityHint,
            setOf(2),
            listOf(target.endpoint)
        )
        is ConnectionTarget.LegacyQr -> Resolved(
            target.pairing.name,
            null,
            setOf(1),
            listOf(DeviceEndpoint(target.pairing.host, target.pairing.port))
        )
    }

    // Tries up to eight distinct endpoints; failures that another endpoint can't fix are rethrown at once.
    private suspend fun <T> attempt(
        endpoints: List<DeviceEndpoint>,
        retry: () -> Boolean = { true },
        connect: suspend (DeviceEndpoint) -> T
    ): T {
        var last: TransportException? = null
        // distinct runs before take, so duplicates never use up one of the eight slots.
        for (endpoint in endpoints.distinct().take(8)) {
            try {
                return connect(endpoint)
            }
            catch (failure: TransportException) {
                if (!retry()) throw failure
                // These failures would repeat on any endpoint, so they end the loop;
                // generateSequence walks the cause chain until a null cause.
                if (failure is TrustRevoked ||
                    failure is HandshakeRejected ||
                    failure is RemoteError ||
                    failure is PairingVerificationFailed ||
                    failure is DeviceIdentityChanged ||
                    generateSequence<Throwable>(failure) { cause: Throwable -> cause.cause }
                        .any { it is NoiseException }
                ) throw failure
                last = failure
            }
        }
        // With an empty endpoint list nothing was tried, so DeviceUnavailable is thrown.
        throw last ?: DeviceUnavailable()
    }

    internal data class Resolved(
        val name: String,
        val hint: String?,
        val versions: Set<Int>,
        val endpoints: List<DeviceEndpoint>
    )
}
