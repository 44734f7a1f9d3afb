package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceDirectory
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.session.PairingOffer
import com.fenlefen.minedrop.session.SessionConfig
import com.fenlefen.minedrop.session.TcpListener
import com.fenlefen.minedrop.session.TrustedConnectionHandler
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.openStore
import com.fenlefen.minedrop.wire.AssetMeta
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.io.path.name
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Waits for the first value that passes [predicate]. */
internal suspend fun <T> StateFlow<T>.until(predicate: (T) -> Boolean): T = withTimeout(30_000) { first(predicate) }

/** Waits until [condition] holds, for work that ends after the state the test saw. */
internal suspend fun eventually(condition: () -> Boolean) {
    // Polls every 50 ms and throws TimeoutCancellationException after 30 s.
    withTimeout(30_000) { while (!condition()) delay(50) }
}

/**
 * A cap of 120 s on the whole test, above the 30 s waits inside it.
 */
internal fun runTest(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(120_000) { block() } }

/**
 * Routes inline tokens and files as the desktop's reader does, reading in 1 MiB steps; while
 * [gated], each step waits for a permit from the test.
 */
internal class GatedReader : ContentReader {
    /**
     * Tokens starting with "inline:" go to InlineContentAccess, and every other token goes to
     * FileContentAccess.
     */
    private val files = FileContentAccess()
    private val inline = InlineContentAccess()
    /**
     * Volatile, so a change made on the test thread is seen by reads on coroutine threads.
     */
    @Volatile var gated = false
    /**
     * Unlimited capacity, so allow never suspends and trySend succeeds while the channel is open.
     */
    val permits = Channel<Unit>(Channel.UNLIMITED)

    private fun inner(reference: ContentReference): ContentReader =
        if (reference.token.startsWith("inline:")) inline else files

    override suspend fun retain(reference: ContentReference) = inner(reference).retain(reference)

    /**
     * Each permit lets one read call through; since reads are capped at 1 MiB, allow(n) releases
     * at most n MiB.
     */
    fun allow(mebibytes: Int) = repeat(mebibytes) { permits.trySend(Unit) }

    override suspend fun open(reference: ContentReference): AssetReader {
        val reader = inner(reference).open(reference)
        return object : AssetReader {
            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                // Checked on every read call, so turning gated on in the middle of a transfer
                // makes the next read wait.
                if (gated) permits.receive()
                // Caps each read at 1 MiB (1 shl 20 = 1,048,576 bytes), whatever len the caller
                // asks for.
                return reader.read(buf, off, min(len, 1 shl 20))
            }

            override fun close() = reader.close()
        }
    }
}

/** Photos in a folder, as the phone app's library hands them in; reads may wait for [permits]. */
internal class Photos(private val files: List<Path>) : AssetSource {
    @Volatile var gated = false
    val permits = Channel<Unit>(Channel.UNLIMITED)

    /**
     * Source key and file name are both the file's name; the timestamp is fixed and the last field
     * is null.
     */
    override suspend fun list() = files.map { AssetMeta(it.name, it.name, Files.size(it), 1_700_000_000_000, null) }

    override suspend fun open(meta: AssetMeta): AssetReader {
        // first throws NoSuchElementException if no listed file has that name.
        val input = Files.newInputStream(files.first { it.name == meta.sourceKey })
        return object : AssetReader {
            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                if (gated) permits.receive()
                // The same 1 MiB cap as GatedReader, applied per read call.
                return input.read(buf, off, minOf(len, 1 shl 20))
            }

            override fun close() = input.close()
        }
    }
}

/**
 * One device on 127.0.0.1, joined as the desktop program joins it: a store in its own folder,
 * DeviceConnections, a coordinator and a Listener with the first-connection and trusted handlers.
 */
internal class Device(
    val name: String,
    val reader: GatedReader = GatedReader(),
    private val confirmationMs: Long = 60_000,
    private val offerClock: (() -> Long)? = null,
) {
    /**
     * A new temp folder for each Device; stop keeps it, so a restart reopens the same store.
     */
    val dir: Path = Files.createTempDirectory("minedrop-$name")
    val destination: Path = dir.resolve("received")
    /**
     * Listener errors are collected here and printed by await on a timeout, not thrown into the
     * test.
     */
    val errors = ConcurrentLinkedQueue<Throwable>()
    lateinit var store: Store
    lateinit var coordinator: DefaultTransferCoordinator
    lateinit var connections: DeviceConnections
    private lateinit var tcp: TcpListener
    private lateinit var scope: CoroutineScope
    private var listening: Job? = null
    /**
     * Starts at 0; after the first bind it holds the bound port, so a restart after stop asks for
     * that same port.
     */
    var port = 0
    /** The legacy QR offer, made once the port is bound when [offerClock] is given. */
    var offer: PairingOffer? = null
    /**
     * Given the offered assets by the legacy receiver; the default approves everything.
     */
    var approveLegacy: suspend (List<AssetMeta>) -> Boolean = { true }

    /**
     * Reads the store on each access, so it works only after start has set store.
     */
    val identity: DeviceIdentity get() = DeviceIdentity(store.identity(X25519::keyPair).publicKey)
    val target: ConnectionTarget.Direct
        get() = ConnectionTarget.Direct(DeviceEndpoint("127.0.0.1", port), name, DiscoveryTxt.identityHint(identity))

    init {
        // The constructor starts the device, so a new Device is already listening.
        start()
    }

    fun start() = runBlocking {
        // A new SupervisorJob scope on each start: one failed child does not cancel the others,
        // and a restart gets a live scope after stop cancelled the old one.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        store = openStore(dir.resolve("state").toString())
        connections = DeviceConnections(Nearby, store, name, SessionConfig())
        coordinator = DefaultTransferCoordinator(
            scope, store, connections, reader, { destination.toString() },
            { manifest, sender, root -> FileTransferSink(Path.of(root), manifest, sender, store) },
            confirmationMs,
        )
        // Runs before the socket is bound and the listener starts.
        coordinator.ready()
        tcp = TcpListener.bind("127.0.0.1", port)
        // Holds the real port when 0 was asked for.
        port = tcp.boundPort
        // Made only when offerClock is given, and only after bind, because the offer carries the
        // port.
        offer = offerClock?.let { PairingOffer.create("127.0.0.1", port, name, it) }
        val sink = FileAssetSink(destination, ZoneOffset.UTC)
        val listener = Listener(
            tcp, store, offer, SessionConfig(),
            onPaired = {},
            onSession = { session, peer ->
                coordinator.receiveLegacy(session) { Receiver.receiveWithApproval(session, store, sink, peer, approveLegacy) }
            },
            onError = { errors += it },
            trustedConnection = TrustedConnectionHandler(
                { identity -> store.peerByKey(identity.staticPublic)?.name ?: "Yeni cihaz" },
                { challenge -> coordinator.compareIncoming(challenge, "Yeni cihaz") },
                coordinator::receive,
            ),
        )
        listening = scope.launch { listener.run() }
        // Registered under the same hint as target, so other devices can resolve this one by its
        // serviceId.
        Nearby.devices[DiscoveryTxt.identityHint(identity)] = this@Device
    }

    /** Closes everything as the desktop does on exit; the folders stay for a restart. */
    fun stop() = runBlocking {
        // The coordinator and socket close first; then the listener and every scope child are
        // awaited before the store they use is closed.
        coordinator.close()
        tcp.close()
        listening?.cancelAndJoin()
        scope.coroutineContext[Job]?.cancelAndJoin()
        store.close()
    }

    /**
     * Throws NoSuchElementException if the coordinator has no job with that id.
     */
    fun job(id: String): TransferJob = coordinator.jobs.value.first { it.id == id }

    suspend fun await(id: String, state: TransferJobState): TransferJob = try {
        // Waits until that job reaches the given state, then returns it from the same snapshot.
        coordinator.jobs.until { jobs -> jobs.any { it.id == id && it.state == state } }.first { it.id == id }
    } catch (e: Throwable) {
        // On a timeout or any other failure, prints each job's id tail, state, pause reason and
        // bytes, plus the collected errors, then rethrows.
        System.err.println("$name at timeout: jobs=" + coordinator.jobs.value.map { "${it.id.takeLast(6)} ${it.state} ${it.pauseReason} ${it.progress.bytes}" } + " errors=" + errors.map { it.toString() } + " error=" + coordinator.error.value)
        coordinator.error.value?.printStackTrace()
        throw e
    }

    /** Answers the next code comparison and returns its code. */
    suspend fun compare(matches: Boolean): String {
        // Waits for a non-empty comparisons list and answers its first entry.
        val comparison = coordinator.comparisons.until { it.isNotEmpty() }.first()
        coordinator.confirmIdentity(comparison.id, matches)
        return comparison.code
    }

    /**
     * The predicate excludes null, so !! cannot throw here.
     */
    suspend fun nextOffer(): IncomingTransfer = coordinator.incoming.until { it != null }!!

    fun write(relative: String, bytes: ByteArray): Path =
        dir.resolve("outbox").resolve(relative).also { Files.createDirectories(it.parent); Files.write(it, bytes) }

    /** Stands in for mDNS: every started device can be found by its identity hint. */
    private object Nearby : DeviceDirectory {
        val devices = ConcurrentHashMap<String, Device>()
        /**
         * A fixed SEARCHING state that never changes; devices are found only through resolve.
         */
        override val state: StateFlow<DiscoveryState> = MutableStateFlow(DiscoveryState(DiscoveryStatus.SEARCHING))
        override suspend fun resolve(serviceId: String): DiscoveredDevice? {
            // Removing the "mdns:" prefix gives the hint used as the map key.
            val hint = serviceId.removePrefix("mdns:")
            val device = devices[hint] ?: return null
            // Every device advertises the set {1, 2}, every content kind and a true final flag, on
            // loopback at its current port.
            val advertisement = DeviceAdvertisement(device.name, hint, device.port, setOf(1, 2), TransferContentKind.entries.toSet(), true)
            return DiscoveredDevice(serviceId, advertisement, setOf(DeviceEndpoint("127.0.0.1", device.port)))
        }
    }
}
