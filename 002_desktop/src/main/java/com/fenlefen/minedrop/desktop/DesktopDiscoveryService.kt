/*
 * Runs mDNS discovery on a desktop by opening one MdnsClient per usable local address, publishing
 * the local advertisement on each, and turning received records into a sorted device list in a
 * StateFlow. Lifecycle work (start, update, resolve, refresh, stop and client failures) is
 * serialized by a coroutine Mutex. Record callbacks can arrive at any time, so they touch the
 * shared maps only under a separate monitor. Each callback carries the generation taken at start
 * and a per-address incarnation object, so events from a stopped session or a replaced client are
 * dropped. After start, a loop re-reads the local addresses every two seconds and opens or closes
 * clients to match.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The primary constructor takes the address supplier and the client factory directly. Both are
 * called only from lifecycle code that holds the mutex.
 */
class DesktopDiscoveryService internal constructor(
    private val addresses: () -> List<InetAddress>,
    private val factory: MdnsFactory,
) : DiscoveryService {
    /**
     * Public constructor: callers can swap the address supplier, while the client factory is
     * always DesktopDiscoveryServiceFactoryClosure.
     */
    constructor(
        addresses: () -> List<InetAddress> = DesktopDiscoveryServiceAddressesClosure,
    ) : this(addresses, DesktopDiscoveryServiceFactoryClosure)

    /**
     * Serializes start, update, resolve, stop, refresh and failure handling, so clients and
     * failureScope change under one coroutine at a time. A Mutex is not reentrant, so code already
     * holding it calls the *Locked helpers and not the public wrappers.
     */
    private val lifecycle = Mutex()
    /**
     * Guards advertisement, sequence, bindings, incarnations, observations, generation changes and
     * every write of the state. Client callbacks take only this monitor, so they never wait on
     * suspended lifecycle work.
     */
    internal val recordsLock = Any()
    private val mutable = MutableStateFlow(DiscoveryState(DiscoveryStatus.STOPPED))
    override val state: StateFlow<DiscoveryState> = mutable.asStateFlow()
    /**
     * Open client per binding address, in insertion order. An address is added here only after
     * factory.open has succeeded.
     */
    internal val clients = linkedMapOf<InetAddress, MdnsClient>()
    /**
     * Holds the identity object of the current client per address. Callbacks compare it with ===,
     * so a client reopened on the same address rejects its predecessor's events.
     */
    private val incarnations = mutableMapOf<InetAddress, Any>()
    /**
     * Holds one entry per binding address and lowercased record name. The same device seen on two
     * interfaces gives two entries, which snapshot merges.
     */
    internal val observations = linkedMapOf<Pair<InetAddress, String>, Observation>()
    /**
     * Addresses whose callbacks are accepted. An address is added before factory.open, so records
     * reported while the client opens are not dropped.
     */
    private val bindings = mutableSetOf<InetAddress>()
    private var advertisement: DeviceAdvertisement? = null
    /**
     * Incremented by every stopLocked, so a callback holding an older token is ignored.
     */
    internal var generation = 0L
    /**
     * Counter that gives each stored observation a larger number than the last; snapshot uses it
     * to pick the newest advertisement.
     */
    private var sequence = 0L
    /**
     * Scope of the current session, which runs the refresh loop and the failure handlers.
     * refreshLocked treats null as not started.
     */
    private var failureScope: CoroutineScope? = null

    override suspend fun start(advertisement: DeviceAdvertisement) {
        lifecycle.withLock {
            // Encoding runs before stopLocked, so if it throws, the running session is left as it
            // was.
            DiscoveryTxt.encode(advertisement)
            // Restarting with an equal advertisement is a no-op only while SEARCHING. In any other
            // status, such as FAILED, the session is rebuilt.
            if (
                this.advertisement == advertisement &&
                state.value.status == DiscoveryStatus.SEARCHING
            ) {
                return@withLock
            }
            stopLocked()
            // toSet copies the collections, so later changes by the caller cannot alter the stored
            // advertisement or the equality check above.
            val local = advertisement.copy(versions = advertisement.versions.toSet(), capabilities = advertisement.capabilities.toSet())
            // The token is read after stopLocked has bumped generation, so callbacks of this
            // session match and those of the previous one do not.
            val token = synchronized(recordsLock) {
                this.advertisement = local
                mutable.value = DiscoveryState(DiscoveryStatus.STARTING)
                generation
            }
            // SupervisorJob keeps one failing handler from cancelling the refresh loop or the
            // other handlers; stopLocked cancels the whole scope.
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            failureScope = scope
            val errors = mutableListOf<Throwable>()
            var cancelled: CancellationException? = null
            var failure: Throwable? = null
            try {
                // Wildcard, loopback and multicast addresses cannot host a binding, and distinctBy
                // keeps one address per textual form.
                val available = withContext(Dispatchers.IO) { addresses().filter {
                    !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isMulticastAddress
                }.distinctBy { it.hostAddress } }
                for (address in available) {
                    // A fresh token per binding lets callbacks from a replaced client be ignored.
                    val incarnation = Any()
                    // The binding is registered before open, so records reported during opening
                    // already pass the bindings check in observe.
                    synchronized(recordsLock) {
                        bindings += address
                        incarnations[address] = incarnation
                    }
                    try {
                        val client = withContext(Dispatchers.IO) {
                            factory.open(
                                address,
                                { observe(token, address, it, incarnation) },
                                { remove(token, address, it, incarnation) },
                                { error -> scope.launch(block = DesktopDiscoveryServiceStartFailureClosure(this@DesktopDiscoveryService, token, address, error, incarnation)) },
                            )
                        }
                        clients[address] = client
                        withContext(Dispatchers.IO, DesktopDiscoveryServiceStartPublishClosure(client, local))
                    } catch (error: CancellationException) {
                        cancelled = error
                        break
                    } catch (error: Exception) {
                        errors += error
                        clients.remove(address)?.let { c -> withContext(Dispatchers.IO, DesktopDiscoveryServiceStartCloseClosure(c)) }
                        synchronized(recordsLock) {
                            bindings -= address
                            incarnations.remove(address)
                            observations.keys.removeAll { it.first == address }
                        }
                    }
                }
                cancelled?.let { throw it }
                synchronized(recordsLock) {
                    // One open client means SEARCHING even if other addresses failed. Otherwise a
                    // SecurityException wins over other errors, and no usable address gives
                    // NETWORK_UNAVAILABLE. Example: one IOException and one success give
                    // SEARCHING, and the IOException is still reported.
                    mutable.value = when {
                        clients.isNotEmpty() -> snapshot(DiscoveryStatus.SEARCHING)
                        errors.any { it is SecurityException } -> DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
                        errors.isNotEmpty() -> DiscoveryState(
                            DiscoveryStatus.FAILED,
                            failure = "mDNS başlatılamadı (${errors.first()::class.simpleName})",
                        )
                        else -> DiscoveryState(DiscoveryStatus.NETWORK_UNAVAILABLE)
                    }
                }
                errors.forEach(::report)
                // Periodically re-scan the network interfaces while discovery runs.
                scope.launch { while (isActive) { delay(2_000); refresh() } }
            } catch (error: Throwable) {
                // Catching Throwable lets the session be torn down on any failure before deciding
                // whether to rethrow.
                failure = error
            }
            if (failure != null) {
                // NonCancellable lets the cleanup finish even when the failure is the caller's own
                // cancellation.
                withContext(NonCancellable) { stopLocked() }
                // Cancellation and non-Exception throwables such as Error propagate. Ordinary
                // exceptions become a status and are only reported.
                if (failure is CancellationException || failure !is Exception) throw failure
                synchronized(recordsLock) {
                    mutable.value = if (failure is SecurityException) {
                        DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
                    } else {
                        DiscoveryState(
                            DiscoveryStatus.FAILED,
                            failure = "mDNS başlatılamadı (${failure::class.simpleName})",
                        )
                    }
                }
                report(failure)
            }
        }
    }

    override suspend fun update(advertisement: DeviceAdvertisement) {
        lifecycle.withLock {
            DiscoveryTxt.encode(advertisement)
            // Only the advertisement content may change while running. While stopped, the stored
            // advertisement is null, so the check passes only if the new identityHint equals null.
            require(advertisement.identityHint == this.advertisement?.identityHint) { "stop discovery before changing identity" }
            val local = advertisement.copy(versions = advertisement.versions.toSet(), capabilities = advertisement.capabilities.toSet())
            // The new advertisement is stored before publishing, so refresh publishes it on newly
            // opened clients even if publishing here fails.
            synchronized(recordsLock) { this.advertisement = local }
            try {
                // Publishing stops at the first client that throws, and the remaining clients keep
                // the older advertisement.
                withContext(Dispatchers.IO) { clients.values.forEach { it.publish(local) } }
            } catch (error: Exception) {
                // CancellationException is also an Exception, so it is rethrown here before the
                // status would become FAILED.
                if (error is CancellationException) throw error
                synchronized(recordsLock) { mutable.value = DiscoveryState(DiscoveryStatus.FAILED, failure = "mDNS güncellenemedi (${error::class.simpleName})") }
                throw error
            }
        }
    }

    /**
     * Refreshes first so interface changes are applied. It then collects the keys and sequence
     * numbers of observations whose serviceId matches and hands them, with this service, to
     * DesktopDiscoveryServiceResolveClosure. Finally it returns the matching device from the
     * current state, or null.
     */
    override suspend fun resolve(serviceId: String): DiscoveredDevice? = lifecycle.withLock {
        refreshLocked()
        val known = synchronized(recordsLock) { observations
            .filterValues { "mdns:${it.advertisement.identityHint}" == serviceId }
            .map { it.key to it.value.sequence } }
        coroutineScope(DesktopDiscoveryServiceResolveClosure(known, this@DesktopDiscoveryService))
        synchronized(recordsLock) { mutable.value.devices.firstOrNull { it.serviceId == serviceId } }
    }

    override suspend fun stop() {
        // NonCancellable makes the teardown finish even if the caller is cancelled while clients
        // are closing.
        lifecycle.withLock { withContext(NonCancellable) { stopLocked() } }
    }

    /**
     * Called by the periodic loop. It waits for any start, stop or resolve in progress because it
     * takes the mutex.
     */
    suspend fun refresh() {
        lifecycle.withLock { refreshLocked() }
    }

    /**
     * Brings clients in line with the current addresses: it closes clients on addresses that have
     * gone, then opens clients on new ones, and recomputes the status with the same precedence as
     * start. Per-address errors are collected and reported at the end.
     */
    private suspend fun refreshLocked() {
        // Returns early when no session is running.
        val local = advertisement ?: return
        val scope = failureScope ?: return
        // Uses the current generation, so clients opened here belong to the same session as those
        // opened by start.
        val token = generation
        val errors = mutableListOf<Exception>()
        try {
            val available = withContext(Dispatchers.IO) {
                addresses().filter {
                    !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isMulticastAddress
                }.distinctBy { it.hostAddress }
            }
            // Each address is unbound and its observations dropped before its client closes, so
            // that client's late callbacks are ignored. NonCancellable still releases the client
            // if the refresh is cancelled.
            for (address in clients.keys.toList().filter { it !in available }) {
                synchronized(recordsLock) {
                    bindings -= address
                    incarnations.remove(address)
                    observations.keys.removeAll { it.first == address }
                }
                try {
                    withContext(NonCancellable + Dispatchers.IO) { clients.remove(address)?.close() }
                } catch (error: Exception) {
                    errors += error
                }
            }
            for (address in available.filter { it !in clients }) {
                val incarnation = Any()
                synchronized(recordsLock) {
                    bindings += address
                    incarnations[address] = incarnation
                }
                try {
                    val client = withContext(Dispatchers.IO) {
                        factory.open(
                            address,
                            { observe(token, address, it, incarnation) },
                            { remove(token, address, it, incarnation) },
                            { error ->
                                scope.launch(block = DesktopDiscoveryServiceRefreshLockedFailureClosure(this@DesktopDiscoveryService, token, address, error, incarnation))
                            },
                        )
                    }
                    clients[address] = client
                    withContext(Dispatchers.IO, DesktopDiscoveryServiceRefreshLockedPublishClosure(client, local))
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // An address that fails to open or publish is rolled back and closed, and its
                    // error counts toward the status below.
                    errors += error
                    synchronized(recordsLock) {
                        bindings -= address
                        incarnations.remove(address)
                        observations.keys.removeAll { it.first == address }
                    }
                    withContext(NonCancellable + Dispatchers.IO) { clients.remove(address)?.close() }
                }
            }
            synchronized(recordsLock) {
                mutable.value = when {
                    clients.isNotEmpty() -> snapshot(DiscoveryStatus.SEARCHING)
                    errors.any { it is SecurityException } ->
                        DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
                    errors.isNotEmpty() -> DiscoveryState(DiscoveryStatus.FAILED, failure = "mDNS yenilenemedi (${errors.first()::class.simpleName})")
                    else -> DiscoveryState(DiscoveryStatus.NETWORK_UNAVAILABLE)
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Reached when listing or filtering the addresses throws. The status is set directly,
            // and the error joins the list reported below.
            synchronized(recordsLock) {
                mutable.value = if (error is SecurityException) {
                    DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
                } else {
                    DiscoveryState(DiscoveryStatus.FAILED, failure = "mDNS yenilenemedi (${error::class.simpleName})")
                }
            }
            errors += error
        }
        errors.forEach(::report)
    }

    /**
     * Bumping generation and clearing bindings, incarnations and observations under the monitor
     * turns every pending callback into a no-op before any client closes. All clients go to
     * DesktopDiscoveryServiceStopLockedErrorsClosure, which returns the failures. The first
     * failure is thrown with the rest attached as suppressed, after the state is already STOPPED.
     */
    private suspend fun stopLocked() {
        synchronized(recordsLock) {
            generation += 1
            observations.clear()
            bindings.clear()
            incarnations.clear()
            advertisement = null
            mutable.value = DiscoveryState(DiscoveryStatus.STOPPED)
        }
        // Cancelling the scope ends the refresh loop and any queued failure handlers.
        failureScope?.cancel()
        failureScope = null
        val closing = clients.values.toList()
        clients.clear()
        val failures = coroutineScope(DesktopDiscoveryServiceStopLockedErrorsClosure(closing))
        if (failures.isNotEmpty()) throw failures.first().apply { failures.drop(1).forEach(::addSuppressed) }
    }

    /**
     * Handles a record callback. A record is kept only if it belongs to this session, binding and
     * client, has the discovery type, decodes, is not our own identityHint and yields at least one
     * usable endpoint. Otherwise any earlier entry under the same key is dropped, so a record that
     * stops qualifying removes that binding's view of the device.
     */
    internal fun observe(token: Long, address: InetAddress, record: MdnsRecord, incarnation: Any? = null) {
        synchronized(recordsLock) {
            if (token != generation || advertisement == null) return
            if (address !in bindings) return
            // A null incarnation skips this check; start and refreshLocked always pass one.
            if (incarnation != null && incarnations[address] !== incarnation) return
            // Lowercasing with Locale.ROOT keeps keys independent of the default locale, so
            // observe and remove produce the same key for a name in any case.
            val key = address to record.name.lowercase(Locale.ROOT)
            val advertisement = record
                .takeIf { it.type.equals(DiscoveryTxt.QUALIFIED_TYPE, ignoreCase = true) }
                ?.let { DiscoveryTxt.decode(it.properties, it.port) }
            val endpoints = if (advertisement == null) emptySet() else
                record.addresses.mapNotNull { endpoint(it, address, record.port) }.toSet()
            // Our own announcement is never listed as a remote device.
            if (
                advertisement != null &&
                advertisement.identityHint != this.advertisement?.identityHint &&
                endpoints.isNotEmpty()
            ) {
                observations[key] = Observation(advertisement, endpoints, ++sequence)
            } else {
                observations.remove(key)
            }
            mutable.value = snapshot(mutable.value.status)
        }
    }

    /**
     * Handles a removal callback with the same guards as observe, and lowercases the name the same
     * way so it finds the key that observe stored.
     */
    internal fun remove(token: Long, address: InetAddress, name: String, incarnation: Any? = null) {
        synchronized(recordsLock) {
            if (
                token != generation ||
                advertisement == null ||
                address !in bindings ||
                (incarnation != null && incarnations[address] !== incarnation)
            ) return
            observations.remove(address to name.lowercase(Locale.ROOT))
            mutable.value = snapshot(mutable.value.status)
        }
    }

    /**
     * Runs on the session scope after a client reports an error, and ignores failures whose
     * generation or incarnation is no longer current. It unbinds the address, closes the client
     * and drops its observations. The status becomes FAILED when no clients remain and SEARCHING
     * otherwise; an error from closing is thrown after reporting.
     */
    internal suspend fun failed(token: Long, address: InetAddress, failure: Throwable, incarnation: Any?) {
        lifecycle.withLock {
            val current = synchronized(recordsLock) {
                token == generation && incarnations[address] === incarnation
            }
            if (!current) return
            synchronized(recordsLock) {
                bindings -= address
                incarnations.remove(address)
            }
            val client = clients.remove(address)
            val close = client?.let {
                runCatching { withContext(Dispatchers.IO, DesktopDiscoveryServiceFailedClosure(it)) }.exceptionOrNull()
            }
            synchronized(recordsLock) {
                observations.keys.removeAll { it.first == address }
                mutable.value = if (clients.isEmpty()) {
                    DiscoveryState(DiscoveryStatus.FAILED, failure = "mDNS bağlantısı kesildi")
                } else {
                    snapshot(DiscoveryStatus.SEARCHING)
                }
            }
            report(failure)
            close?.let { throw it }
        }
    }

    /**
     * Callers hold recordsLock. Observations are grouped by identityHint, the one with the highest
     * sequence supplies the advertisement, and only endpoints on its port are merged. Example:
     * entries (port 5000, seq 3), (5000, seq 7) and (4000, seq 5) give the seq 7 advertisement
     * with the endpoints of both port-5000 entries. The failure text survives only when the new
     * status is FAILED.
     */
    private fun snapshot(status: DiscoveryStatus): DiscoveryState {
        val devices = observations.values.groupBy { it.advertisement.identityHint }.map { (id, value) ->
            val latest = value.maxBy { it.sequence }.advertisement
            DiscoveredDevice(
                "mdns:$id",
                latest,
                value.filter { it.advertisement.port == latest.port }.flatMap { it.endpoints }.toSet(),
            )
        }.sortedWith(DesktopDiscoveryServiceSnapshotClosure<DiscoveredDevice>())
        return DiscoveryState(status, devices, failure = mutable.value.failure.takeIf { status == DiscoveryStatus.FAILED })
    }

    /**
     * Prints only the exception's class name to standard error, without its message or stack
     * trace.
     */
    private fun report(failure: Throwable) {
        System.err.println("MINEDROP_DISCOVERY_ERROR type=${failure::class.simpleName}")
    }

    /**
     * One binding's view of one record: its decoded advertisement, its usable endpoints and the
     * sequence number assigned when it was stored.
     */
    internal data class Observation(
        val advertisement: DeviceAdvertisement,
        val endpoints: Set<DeviceEndpoint>,
        val sequence: Long,
    )
}

/**
 * Lists every address of interfaces that are up and support multicast and are neither loopback nor
 * point-to-point; start and refreshLocked still filter the addresses they get.
 */
fun discoveryAddresses(): List<InetAddress> =
    NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback && !it.isPointToPoint && it.supportsMulticast() }
        .flatMap { it.inetAddresses.toList() }

/**
 * Returns null when the port is outside 1..65535, when the address is loopback, wildcard or
 * multicast, or when a link-local IPv6 address cannot be given a scope.
 */
fun endpoint(remote: InetAddress, binding: InetAddress, port: Int): DeviceEndpoint? {
    if (port !in 1..65535 || remote.isLoopbackAddress || remote.isAnyLocalAddress || remote.isMulticastAddress) {
        return null
    }
    // Link-local IPv6 addresses without a scope get the scope of the interface they were seen on.
    val scoped: InetAddress = if (remote is Inet6Address && remote.isLinkLocalAddress && remote.scopeId == 0) {
        // The interface that owns the binding address is preferred. Its scoped address makes
        // hostAddress carry a zone, so fe80::1 seen via eth0 becomes fe80:0:0:0:0:0:0:1%eth0.
        val network = NetworkInterface.getByInetAddress(binding)
        when {
            network != null -> Inet6Address.getByAddress(null, remote.address, network)
            // When no interface owns the binding address, the binding's own numeric scope id is
            // used if it is positive.
            binding is Inet6Address && binding.scopeId > 0 ->
                Inet6Address.getByAddress(null, remote.address, binding.scopeId)
            else -> return null
        }
    } else {
        remote
    }
    return DeviceEndpoint(scoped.hostAddress, port)
}
