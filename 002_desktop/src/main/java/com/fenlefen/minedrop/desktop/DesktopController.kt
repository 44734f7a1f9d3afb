/*
 * Runs the desktop side of the app, which receives transfers. It keeps the saved settings and the
 * receiver status in one state flow, announces the device for discovery, and hands each incoming
 * session to Receiver.receiveWithApproval. Public methods launch their work on the controller's
 * own scope and return the Job. The lifecycle mutex makes start, stop, QR renewal, configuration,
 * network refresh, receiving toggles and detail queries run one at a time. A background loop
 * re-reads network addresses. When the chosen host changes while listening, the pairing offer and
 * QR are replaced and discovery is restarted.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryService
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.session.PairingOffer
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.LegacyTransferRecord
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.ContentReader
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileAssetSink
import com.fenlefen.minedrop.transfer.FileContentAccess
import com.fenlefen.minedrop.transfer.InlineContentAccess
import com.fenlefen.minedrop.transfer.ReceiveProgress
import com.fenlefen.minedrop.transfer.Receiver
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferStats
import com.fenlefen.minedrop.ui.GeneralJob
import com.fenlefen.minedrop.ui.LegacyHistory
import com.fenlefen.minedrop.ui.TrustedDevice
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class DesktopController(
    internal val files: DesktopFiles,
    internal val qr: QrCode,
    addresses: List<NetworkAddress> = networkAddresses(),
    destination: Path? = null,
    host: String? = null,
    discoveryService: DiscoveryService? = null,
    readerOverride: ContentReader? = null,
    private val addressSource: () -> List<NetworkAddress> = DesktopControllerAddressSourceClosure,
) {
    /**
     * The SupervisorJob means one failing launched job does not cancel the others, such as the
     * address polling loop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Mutex is not reentrant, so code already holding lifecycle must not lock it again. That is
     * why refreshNetwork calls start only after its withLock block has ended.
     */
    internal val lifecycle = Mutex()
    /**
     * Serializes files.save on its own. receive() saves without holding lifecycle, so two writes
     * could otherwise overlap.
     */
    internal val settingsWrites = Mutex()
    internal val fixedHost = host
    /**
     * Cleared by stop. While it is false, the periodic refreshNetwork call exits at once, and a
     * new host never triggers a restart.
     */
    internal var requested = false
    internal val mutable = MutableStateFlow(files.load(addresses, destination, host))
    val state = mutable.asStateFlow()
    /**
     * The default service limits advertised addresses to fixedHost when a host was given, and
     * otherwise uses every discovery address.
     */
    internal val discoveryService = discoveryService ?: DesktopDiscoveryService {
        discoveryAddresses().filter { fixedHost == null || it.hostAddress == fixedHost }
    }
    val discovery: StateFlow<DiscoveryState>
        get() = discoveryService.state
    internal val coordinator = MutableStateFlow<DefaultTransferCoordinator?>(null)
    val transfers = coordinator.asStateFlow()
    internal val legacyPrompt = MutableStateFlow<LegacyReceivePrompt?>(null)
    val legacyIncoming = legacyPrompt.asStateFlow()
    val contentAccess = FileContentAccess()
    internal val inlineAccess = InlineContentAccess()
    /**
     * Sends each call by token prefix. A token like "inline:x" goes to inlineAccess, and any other
     * token goes to the file-backed contentAccess.
     */
    internal val reader = readerOverride ?: object : ContentReader {
        override suspend fun retain(reference: ContentReference) =
            if (reference.token.startsWith("inline:")) inlineAccess.retain(reference)
            else contentAccess.retain(reference)
        override suspend fun open(reference: ContentReference) =
            if (reference.token.startsWith("inline:")) inlineAccess.open(reference)
            else contentAccess.open(reference)
    }
    @Volatile
    internal var activeStore: Store? = null
    /**
     * The last advertisement the discovery service accepted. While it is null, updateDiscovery
     * does nothing, and refreshNetwork skips discovery.
     */
    @Volatile
    internal var advertised: DeviceAdvertisement? = null
    internal var listener: Listener? = null
    internal var receiverJob: Job? = null
    /**
     * The pairing offer currently given to the listener. refreshNetwork revokes it when no host is
     * left, and stop drops it.
     */
    @Volatile
    internal var offer: PairingOffer? = null

    init {
        // Re-reads the network addresses every two seconds while the scope is alive.
        scope.launch {
            // The loop ends only when the scope is cancelled, which close() does.
            while (isActive) {
                delay(2_000)
                refreshNetwork()
            }
        }
    }

    fun start(): Job = start(onlyIfRequested = false)

    /**
     * refreshNetwork passes onlyIfRequested = true, so a restart after an address change is tied
     * to an earlier start request.
     */
    private fun start(onlyIfRequested: Boolean): Job =
        scope.launch(block = DesktopControllerStartClosure(this, onlyIfRequested))

    /**
     * Handles one approved session from start to finish. It marks the state RECEIVING, runs the
     * receiver, records the result, persists settings and history, and then returns to READY
     * unless stop() has moved the phase to STOPPING meanwhile. Any failure is rethrown only after
     * all this bookkeeping.
     */
    internal suspend fun receive(
        session: SecureSession,
        peer: Peer,
        store: Store,
        sink: FileAssetSink,
    ) {
        // Holds the last progress the receiver reported, so a session that fails partway still
        // records the stats it reached.
        val accumulated =
            AtomicReference(ReceiveProgress(0, TransferStats(0, 0, 0, 0)))
        mutable.update {
            it.copy(
                phase = ReceiverPhase.RECEIVING,
                peerName = peer.name,
                progress = accumulated.get(),
                error = null,
            )
        }
        // Stops advertising acceptance while a session is being received.
        updateDiscovery(false)
        // Every Throwable is captured, cancellation included, so the record, save and discovery
        // steps below still run. The captured value is rethrown at the end.
        val failure = try {
            Receiver.receiveWithApproval(
                session,
                store,
                sink = sink,
                peer = peer,
                approveOffer = DesktopControllerReceiveClosure(peer, this),
                onProgress = { progress ->
                    accumulated.set(progress)
                    mutable.update { current -> current.copy(progress = progress) }
                },
            )
            null
        } catch (captured: Throwable) {
            captured
        }
        val progress = accumulated.get()
        val record = ReceivedTransfer(
            peerName = peer.name,
            stats = progress.stats,
            finishedAt = System.currentTimeMillis(),
            completed = failure == null,
        )
        // Newest first, capped at ten. With ten records already stored, the new one is followed by
        // the nine most recent old ones.
        mutable.update { it.copy(recent = (listOf(record) + it.recent).take(10)) }
        // NonCancellable lets the save and the history import finish even when stop() cancels this
        // job through cancelAndJoin.
        withContext(NonCancellable + Dispatchers.IO) {
            saveCurrent()
            importLegacyHistory(store, mutable.value.recent)
        }
        // Keeps STOPPING if stop() set it during the session. That way the line below does not
        // re-advertise a receiver that is shutting down.
        mutable.update {
            it.copy(
                phase = if (it.phase == ReceiverPhase.STOPPING) ReceiverPhase.STOPPING
                else ReceiverPhase.READY
            )
        }
        if (mutable.value.phase == ReceiverPhase.READY) updateDiscovery(true)
        marker(if (failure == null) "TRANSFER_DONE" else "TRANSFER_INTERRUPTED")
        failure?.let { throw it }
    }

    /**
     * Copies the given records into the store as RECEIVE entries under the "desktop" namespace.
     * receive() passes the whole recent list each time, not only the new record. Failures only set
     * a user-facing error.
     */
    internal fun importLegacyHistory(store: Store, records: List<ReceivedTransfer>) {
        try {
            store.transfers.importLegacyRecords(
                namespace = "desktop",
                records = records.map {
                    LegacyTransferRecord(
                        direction = TransferDirection.RECEIVE,
                        peerName = it.peerName,
                        finishedAt = it.finishedAt,
                        stats = it.stats,
                        completed = it.completed,
                    )
                },
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so it is never turned into a reported history error.
            throw cancellation
        } catch (failure: Exception) {
            report("history", failure, "Geçmiş kaydı yeni biçime aktarılamadı.")
        }
    }

    /**
     * Advertises acceptingTransfers only when the caller asks for it and receiving is enabled in
     * settings. For example, receiving = true with receivingEnabled = false advertises false.
     * advertised changes only after the service accepts the update, so a failed update keeps the
     * previous value.
     */
    private suspend fun updateDiscovery(receiving: Boolean) {
        val base = advertised ?: return
        val update = base.copy(acceptingTransfers = receiving && mutable.value.receivingEnabled)
        try {
            discoveryService.update(update)
            advertised = update
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            report(
                "discovery",
                failure,
                "Cihaz keşfi güncellenemedi. QR ile eşlemeye devam edebilirsin.",
            )
        }
    }

    /**
     * Shuts the receiver down under the lock. The phase becomes STOPPING before the receiver job
     * is cancelled, which makes receive() keep STOPPING and skip re-advertising. A pending legacy
     * prompt is declined so nothing waits on it.
     */
    fun stop(): Job = scope.launch {
        lifecycle.withLock {
            requested = false
            // Captured before the listener is closed, so the job that was running at stop time is
            // the one cancelled and awaited.
            val jobToCancel = receiverJob
            legacyPrompt.value?.decision?.complete(false)
            mutable.update {
                it.copy(
                    phase = ReceiverPhase.STOPPING,
                    qrPng = null,
                    qrAvailable = false,
                )
            }
            listener?.close()
            jobToCancel?.cancelAndJoin()
            receiverJob = null
            listener = null
            offer = null
            mutable.update {
                it.copy(
                    phase = ReceiverPhase.STOPPED,
                    port = null,
                    qrPng = null,
                    qrAvailable = false,
                    peerName = null,
                )
            }
        }
    }

    /**
     * Issues a fresh pairing offer on the current host and port. It returns silently when there is
     * no listener or the state is not listening.
     */
    fun renewQr(): Job = scope.launch {
        lifecycle.withLock {
            val observed = mutable.value
            val active = listener ?: return@withLock
            if (!observed.listening) return@withLock
            try {
                // A missing host or port throws IllegalStateException, which is reported under
                // "qr" below.
                val address = checkNotNull(observed.host)
                val port = checkNotNull(observed.port)
                val replacement = PairingOffer.create(address, port, observed.name)
                // The PNG is built before the listener gets the replacement, so a failure here
                // leaves the old offer in force.
                val png = withContext(
                    Dispatchers.IO,
                    DesktopControllerRenewQrPngClosure(this@DesktopController, replacement),
                )
                active.replacePairingOffer(replacement)
                offer = replacement
                mutable.update {
                    it.copy(
                        qrPng = png,
                        qrExpiresAt = replacement.expiresAt,
                        qrAvailable = true,
                        error = null,
                    )
                }
                marker("QR_RENEWED")
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                report("qr", failure, "QR kodu oluşturulamadı. Yeniden dene.")
            }
        }
    }

    /**
     * The default arguments read the state at call time, not when the launched job runs.
     */
    fun configure(
        destination: Path = mutable.value.destination,
        name: String = mutable.value.name,
        host: String? = mutable.value.host,
    ): Job = scope.launch {
        lifecycle.withLock {
            // return@launch leaves the whole job. withLock still releases the mutex on the way
            // out.
            if (!mutable.value.editable) return@launch
            try {
                // Non-blank, at most 100 chars, at most 250 UTF-8 bytes trimmed, no control characters.
                require(validDeviceName(name)) { "invalid device name" }
                val next = mutable.value.copy(
                    name = name.trim(),
                    destination = destination.toAbsolutePath().normalize(),
                    host = host,
                    error = null,
                )
                // The state is replaced only after this IO step returns, so a failure here leaves
                // the previous settings in the flow.
                withContext(
                    Dispatchers.IO,
                    DesktopControllerConfigureClosure(this@DesktopController, next),
                )
                mutable.value = next
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                report(
                    "settings",
                    failure,
                    "Ayarlar kaydedilemedi. Klasörü ve bilgisayar adını kontrol et.",
                )
            }
        }
    }

    fun refreshAddresses(): Job = scope.launch { refreshNetwork(announce = true) }

    /**
     * Re-reads addresses and picks a host. The periodic call (announce = false) skips the work
     * unless a start was requested and no fixed host was given. It acts only when the address list
     * or the host changed. announce = true forces the save and the discovery refresh even when
     * nothing changed.
     */
    private suspend fun refreshNetwork(announce: Boolean = false) {
        var restart = false
        lifecycle.withLock {
            // This return leaves the whole function, so no restart can happen either.
            if (!announce && (!requested || fixedHost != null)) return
            try {
                val observed = addressSource()
                val old = mutable.value
                // The order is fixedHost, then the current host if it is still observed, then the
                // first observed one. Example: with old host A and observed [B, A], A is kept. If
                // only [B] is seen, B is chosen. An empty list gives null.
                val selected =
                    fixedHost
                        ?: old.host?.takeIf { selected -> observed.any { it.host == selected } }
                        ?: observed.firstOrNull()?.host
                val changed =
                    observed != old.addresses || selected != old.host
                if (!changed && !announce) return@withLock
                var next =
                    old.copy(
                        addresses = observed,
                        host = selected,
                        error = null,
                    )
                val active = listener
                // The offer and QR change only when a listener exists and the host actually moved.
                if (active != null && old.host != selected) {
                    // No host is left, so the existing offer is revoked and the QR is hidden.
                    if (selected == null) {
                        offer?.revoke()
                        next =
                            next.copy(
                                qrPng = null,
                                qrExpiresAt = 0,
                                qrAvailable = false,
                            )
                    } else {
                        // The replacement keeps the listener's existing port and device name and
                        // only changes the address.
                        val port = checkNotNull(old.port)
                        val replacement =
                            PairingOffer.create(selected, port, old.name)
                        val png = withContext(Dispatchers.IO) {
                            qr.encode(replacement.uri)
                        }
                        active.replacePairingOffer(replacement)
                        offer = replacement
                        next =
                            next.copy(
                                qrPng = png,
                                qrExpiresAt = replacement.expiresAt,
                                qrAvailable = true,
                            )
                    }
                }
                mutable.value = next
                saveCurrent()
                // A changed address set restarts discovery with the same advertisement. Otherwise
                // the advertisement is just updated.
                advertised?.let { base ->
                    if (changed) {
                        discoveryService.stop()
                        discoveryService.start(base)
                    } else discoveryService.update(base)
                }
                // A restart is scheduled only when a requested receiver gains a host after having
                // none, and the settings are still editable.
                restart =
                    requested && old.host == null && selected != null && old.editable
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Exception) {
                report(
                    "network",
                    failure,
                    "Ağ adresleri okunamadı. Wi-Fi bağlantını kontrol et.",
                )
            }
        }
        // This runs outside withLock, so the lock is free for the launched start.
        if (restart) start(onlyIfRequested = true).join()
    }

    /**
     * stop() runs to completion before the scope is cancelled. Once the scope is cancelled, later
     * launches from this controller start already cancelled.
     */
    suspend fun close() {
        stop().join()
        scope.cancel()
    }

    /**
     * Turning receiving off also declines any pending legacy prompt. The choice is saved before
     * discovery is updated.
     */
    fun receiving(enabled: Boolean): Job = scope.launch {
        lifecycle.withLock {
            coordinator.value?.setReceivingEnabled(enabled)
            if (!enabled) legacyPrompt.value?.decision?.complete(false)
            mutable.update { it.copy(receivingEnabled = enabled) }
            saveCurrent()
            // As in receive(): advertised as receiving only while READY, not during a receive.
            updateDiscovery(enabled && mutable.value.phase == ReceiverPhase.READY)
        }
    }

    /**
     * Builds rows for the transfer screen under the lock. If there is no store, or the coordinator
     * has been replaced since the caller read it (checked by identity), it returns empty lists and
     * no URI.
     */
    suspend fun details(
        current: DefaultTransferCoordinator,
        jobs: List<TransferJob>,
    ): DesktopTransferDetails = lifecycle.withLock {
        val store = activeStore
        if (store == null || coordinator.value !== current) {
            return@withLock DesktopTransferDetails(emptyList(), emptyList(), emptyList(), null)
        }
        val models = jobs.map { job ->
            val row = job.peer?.let {
                store.transfers.find(it, job.direction, job.transferId)
            }
            // The label falls back from the stored remote name to the draft name to "Cihaz".
            val label = row?.remote_name ?: store.transfers.draftName(job.transferId)
            GeneralJob(job, label ?: "Cihaz", row?.destination_root)
        }
        val peers = store.peers().map {
            TrustedDevice(DeviceIdentity(it.static_public), it.name)
        }
        val history = store.transfers.legacy().map {
            LegacyHistory(
                it.source_id,
                it.peer_name,
                TransferDirection.valueOf(it.direction),
                it.sent + it.skipped + it.failed,
                it.bytes,
                it.completed != 0L,
            )
        }
        val settings = mutable.value
        val route = settings.host
        val port = settings.port
        // A direct connection URI exists only when both host and port are known.
        val uri = if (route == null || port == null) null else
            ConnectionTarget.Direct(
                DeviceEndpoint(route, port),
                settings.name,
                advertised?.identityHint,
            ).qr()
        DesktopTransferDetails(models, peers, history, uri)
    }

    fun forget(identity: DeviceIdentity): Job = scope.launch {
        lifecycle.withLock {
            // Does nothing when no store is active.
            activeStore?.forgetPeer(identity)
        }
    }

    fun clearError() = mutable.update { it.copy(error = null) }

    /**
     * Writes whatever state is current when settingsWrites is acquired, not the state at call
     * time.
     */
    internal suspend fun saveCurrent() = withContext(Dispatchers.IO) {
        settingsWrites.withLock { files.save(mutable.value) }
    }

    /**
     * Forces a network refresh. Any exception that escapes it is reported under "discovery".
     */
    fun refreshDiscovery(): Job = scope.launch {
        try {
            refreshNetwork(announce = true)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            report("discovery", failure, "Cihaz listesi yenilenemedi.")
        }
    }

    fun openFolder(): Job = scope.launch {
        try {
            withContext(Dispatchers.IO, DesktopControllerOpenFolderClosure(this@DesktopController))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            report("folder", failure, "Kayıt klasörü açılamadı.")
        }
    }

    /**
     * stderr gets only the stage and the exception class name, not its message. The state gets the
     * localized user message.
     */
    internal fun report(
        stage: String,
        failure: Throwable,
        message: String,
    ) {
        System.err.println(
            "MINEDROP_DESKTOP_ERROR stage=$stage detail=${failure::class.simpleName}",
        )
        mutable.update { it.copy(error = message) }
    }

    /**
     * Prints a fixed-prefix event line to stdout, such as MINEDROP_DESKTOP_QR_RENEWED.
     */
    internal fun marker(event: String) =
        println("MINEDROP_DESKTOP_$event")
}
