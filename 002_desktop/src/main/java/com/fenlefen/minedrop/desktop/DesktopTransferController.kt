/*
 * Adapts a DesktopController backend to the GeneralTransferActions interface by keeping one
 * GeneralTransferState flow for the UI to read. Collectors started in init copy backend state,
 * discovery, legacy incoming prompts and the current coordinator's jobs, identity comparisons,
 * offers and errors into that flow. They call refreshDetails whenever inputs that affect job rows,
 * peers or the address change. Most user actions run as coroutines on one supervised scope through
 * perform. Selections build up through addPaths and go to the coordinator in enqueue once a device
 * is selected, and close cancels every coroutine before closing the backend.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.transfer.ContentManifestBuilder
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferActions
import com.fenlefen.minedrop.ui.GeneralTransferState
import com.fenlefen.minedrop.ui.IdentityPrompt
import com.fenlefen.minedrop.ui.ReceivePrompt
import com.fenlefen.minedrop.ui.SelectedDevice
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DesktopTransferController(val backend: DesktopController) : GeneralTransferActions {
    /**
     * Under a SupervisorJob, a failing child coroutine does not cancel its siblings or the root,
     * so a failing action leaves the collectors running; close cancels this root to stop them all.
     */
    private val root = SupervisorJob()
    /**
     * Collectors and actions run on Dispatchers.Default, not on a UI thread.
     */
    private val scope = CoroutineScope(root + Dispatchers.Default)
    /**
     * Seeded from the backend's current value, so the name, destination and receiving flag are
     * filled before the first collector emission.
     */
    internal val mutable = MutableStateFlow(
        GeneralTransferState(
            name = backend.state.value.name,
            destination = backend.state.value.destination.toString(),
            receiving = backend.state.value.receivingEnabled,
        )
    )
    val state: StateFlow<GeneralTransferState> = mutable.asStateFlow()
    /**
     * Hooks assigned by the UI host; while one is null, the matching action writes an error
     * instead of opening anything.
     */
    var onChooseContent: ((ContentChoice) -> Unit)? = null
    var onChooseDestination: (() -> Unit)? = null
    var onShowQr: ((Boolean) -> Unit)? = null
    var onScanQr: (() -> Unit)? = null
    /**
     * Maps a manifest transferId to the device name chosen at enqueue; refreshDetails prefers it
     * over the row's own deviceName, and it is written and read from different coroutines.
     */
    private val names = ConcurrentHashMap<String, String>()
    /**
     * Passed to builder.build in enqueue; set only by continueAvailable and reset by
     * clearSelection or a successful addPaths, so newly added content needs a fresh confirmation.
     */
    @Volatile
    private var partialAllowed = false

    init {
        scope.launch {
            // Last backend state seen by the collector.
            val previous = AtomicReference<DesktopState?>(null)
            // On the first emission before is null, so details are always refreshed once.
            backend.state.collect { value ->
                val before = previous.getAndSet(value)
                mutable.update {
                    it.copy(
                        name = value.name,
                        destination = value.destination.toString(),
                        receiving = value.receivingEnabled,
                        legacyReceiving = value.phase == ReceiverPhase.RECEIVING,
                        // A backend error is shown when it is new, so a dismissed one stays dismissed.
                        error = value.error?.takeIf { error -> error != before?.error } ?: it.error,
                    )
                }
                // The connection address is built from the host, port and name; an old-version
                // receive ends with its history stored and the phase back from RECEIVING.
                if (before == null || before.host != value.host || before.port != value.port ||
                    before.name != value.name || before.peers != value.peers || before.phase != value.phase
                ) backend.transfers.value?.let { refreshDetails(it) }
            }
        }
        scope.launch {
            // Each discovery value replaces the shown one wholesale.
            backend.discovery.collect { discovery ->
                mutable.update { it.copy(discovery = discovery) }
                // Discovery starts once the device is advertised, whose hint the address carries.
                backend.transfers.value?.let { refreshDetails(it) }
            }
        }
        scope.launch {
            backend.legacyIncoming.collect { prompt ->
                mutable.update { state ->
                    when {
                        // The total size is known only when every item reports a size: sizes 10
                        // and 20 give 30, while 10 and null give null.
                        prompt != null -> state.copy(
                            incoming = ReceivePrompt(
                                prompt.id,
                                prompt.name,
                                prompt.items.size,
                                prompt.items.map { it.size }.takeIf { sizes -> null !in sizes }?.sumOf { it!! },
                                prompt.destination,
                                prompt.items.map { it.fileName },
                            ),
                        )
                        // Only a legacy prompt is cleared here; the coordinator's own is left alone.
                        state.incoming?.jobId?.startsWith("legacy:") == true -> state.copy(incoming = null)
                        else -> state
                    }
                }
            }
        }
        scope.launch {
            // collectLatest cancels the inner coroutineScope and its four collectors when a new
            // coordinator arrives, so only the current coordinator's flows feed the state.
            backend.transfers.collectLatest { coordinator ->
                val legacy = { prompt: ReceivePrompt? -> prompt?.takeIf { it.jobId.startsWith("legacy:") } }
                // Without a coordinator, jobs and identity are cleared and not ready is shown, but
                // a pending legacy prompt survives because the legacy path still works.
                if (coordinator == null) {
                    mutable.update { it.copy(ready = false, jobs = emptyList(), identity = null, incoming = legacy(it.incoming)) }
                    return@collectLatest
                }
                mutable.update { it.copy(ready = true) }
                // coroutineScope suspends until its children end, which for these endless
                // collectors means until collectLatest cancels it.
                coroutineScope {
                    launch { coordinator.jobs.collect { refreshDetails(coordinator, it) } }
                    launch {
                        // Only the first pending comparison is shown; the next one appears when
                        // the list emits again.
                        coordinator.comparisons.collect { pending ->
                            mutable.update { it.copy(identity = pending.firstOrNull()?.let { c -> IdentityPrompt(c.id, c.name, c.code) }) }
                        }
                    }
                    launch {
                        // A null offer falls back to any legacy prompt, so clearing a coordinator
                        // offer does not hide a legacy one.
                        coordinator.incoming.collect { offer ->
                            mutable.update { state ->
                                state.copy(
                                    incoming = offer?.let {
                                        ReceivePrompt(
                                            it.jobId,
                                            it.senderName,
                                            it.manifest.entries.size,
                                            it.manifest.totalBytes,
                                            it.destination,
                                            it.manifest.entries.map { entry -> entry.relativePath },
                                        )
                                    } ?: legacy(state.incoming),
                                )
                            }
                        }
                    }
                    launch {
                        // The failure's content is not shown, only a fixed message; a null failure
                        // leaves any current error in place.
                        coordinator.error.collect { failure ->
                            if (failure != null) mutable.update { it.copy(error = "İşlem tamamlanamadı. Seçimi ve cihaz bağlantısını kontrol et.") }
                        }
                    }
                }
            }
        }
    }

    fun start(): Job = backend.start()

    /**
     * Job rows, legacy history, peers and the connection address all come from one backend.details
     * call, and stored device names override each row's name.
     */
    internal suspend fun refreshDetails(
        coordinator: DefaultTransferCoordinator,
        jobs: List<TransferJob> = coordinator.jobs.value,
    ) {
        val details = backend.details(coordinator, jobs)
        mutable.update {
            it.copy(
                jobs = details.jobs.map { row ->
                    row.copy(deviceName = names[row.job.id] ?: row.deviceName)
                },
                legacyHistory = details.legacy,
                peers = details.peers,
                connectionAddress = details.address,
            )
        }
    }

    /**
     * Returns the launched Job so callers such as addPaths or readQr can join it.
     */
    private fun perform(block: suspend () -> Unit): Job =
        scope.launch(block = DesktopTransferControllerPerformClosure(block, this))

    fun addPaths(paths: List<Path>, media: Boolean = false): Job = perform {
        // selectionBusy is cleared in finally, so it resets even when preparation throws.
        mutable.update { it.copy(selectionBusy = true) }
        try {
            val prepared = if (media) {
                val builder = ContentManifestBuilder()
                // Paths are grouped by the top-level MIME type from probeContentType, so
                // "image/png" gives PHOTO, "video/mp4" gives VIDEO, and anything else or an
                // unknown type gives FILE; each group is prepared separately and merged.
                paths.groupBy { path ->
                    when (Files.probeContentType(path)?.substringBefore('/')) {
                        "image" -> TransferContentKind.PHOTO
                        "video" -> TransferContentKind.VIDEO
                        else -> TransferContentKind.FILE
                    }
                }.forEach { (kind, value) ->
                    builder.include(backend.contentAccess.prepare(value, kind = kind))
                }
                builder.build()
            } else {
                backend.contentAccess.prepare(paths)
            }
            partialAllowed = false
            mutable.update {
                it.copy(
                    selections = it.selections + prepared,
                    unavailable = it.unavailable + prepared.unavailable,
                )
            }
        } catch (exception: NoAvailableContent) {
            // When nothing is available, only the unavailable list grows and the existing
            // selections stay.
            mutable.update { it.copy(unavailable = it.unavailable + exception.unavailable) }
        } finally {
            mutable.update { it.copy(selectionBusy = false) }
        }
    }

    /**
     * The elvis branch runs only when the hook is null, so a set hook never writes an error.
     */
    override fun chooseContent(choice: ContentChoice) {
        onChooseContent?.invoke(choice)
            ?: mutable.update { it.copy(error = "Dosya seçici henüz hazır değil.") }
    }

    override fun chooseDestination() {
        onChooseDestination?.invoke()
            ?: mutable.update { it.copy(error = "Klasör seçici henüz hazır değil.") }
    }

    override fun showQr(legacy: Boolean) {
        onShowQr?.invoke(legacy)
            ?: mutable.update { it.copy(error = "QR görünümü henüz hazır değil.") }
    }

    override fun scanQr() {
        onScanQr?.invoke()
            ?: mutable.update { it.copy(error = "QR seçici henüz hazır değil.") }
    }

    /**
     * Reading the QR image runs on the scope and its Job is returned for joining.
     */
    fun readQr(path: Path): Job = perform(DesktopTransferControllerReadQrClosure(path, this))

    override fun selectDevice(serviceId: String) {
        perform {
            // first throws NoSuchElementException when the serviceId is absent from the current
            // discovery list.
            val device = backend.discovery.value.devices.first { it.serviceId == serviceId }
            when {
                !device.advertisement.acceptingTransfers -> throw IllegalArgumentException("receiving is disabled")
                // Devices whose advertised versions lack 2 are refused with DeviceUpdateRequired.
                !device.advertisement.versions.contains(2) -> throw DeviceUpdateRequired()
                else -> Unit
            }
            mutable.update {
                it.copy(
                    selectedDevice = SelectedDevice(
                        device.advertisement.name,
                        ConnectionTarget.Nearby(serviceId),
                    ),
                )
            }
            // Selecting a device sends at once when content is ready and nothing is unavailable;
            // otherwise the user sends later.
            if (mutable.value.selections.isNotEmpty() && mutable.value.unavailable.isEmpty()) enqueue()
        }
    }

    override fun send() {
        perform {
            enqueue()
        }
    }

    /**
     * Works from one snapshot of the state: it checks canSend, merges every selection into a
     * single manifest and hands it to the coordinator.
     */
    private suspend fun enqueue() {
        val requested = mutable.value
        if (!requested.canSend) throw IllegalArgumentException("selection is not ready")
        val selected = checkNotNull(requested.selectedDevice)
        val builder = ContentManifestBuilder()
        requested.selections.forEach(builder::include)
        val selection = builder.build(partialAllowed)
        val coordinator = checkNotNull(backend.transfers.value)
        // The name is stored before enqueue, so the first refresh after queuing already shows the
        // chosen device.
        names[selection.manifest.transferId] = selected.name
        coordinator.enqueue(selection, selected.target, selected.name)
        // Only selections from the snapshot are removed, so content added while enqueue ran stays
        // selected.
        val queued = requested.selections.mapTo(mutableSetOf()) { it.manifest.transferId }
        mutable.update { current ->
            current.copy(
                selections = current.selections.filterNot { it.manifest.transferId in queued },
                unavailable = emptyList(),
                error = null,
            )
        }
    }

    /**
     * An unknown transferId leaves the selections unchanged.
     */
    override fun removeSelection(transferId: String) {
        mutable.update { current ->
            current.copy(
                selections = current.selections.filterNot {
                    it.manifest.transferId == transferId
                },
            )
        }
    }

    override fun clearSelection() {
        partialAllowed = false
        mutable.update { it.copy(selections = emptyList(), unavailable = emptyList()) }
    }

    /**
     * Hides the unavailable list and lets the next build accept a partial selection.
     */
    override fun continueAvailable() {
        partialAllowed = true
        mutable.update { it.copy(unavailable = emptyList()) }
    }

    /**
     * Building the text item runs on the scope.
     */
    override fun addText(value: String, link: Boolean) {
        perform(DesktopTransferControllerAddTextClosure(link, this, value))
    }

    override fun connect(address: String) {
        perform {
            selectAddress(address)
        }
    }

    /**
     * A Direct target keeps its own name and other targets get a fixed label; a LegacyQr address
     * is refused with DeviceUpdateRequired.
     */
    internal fun selectAddress(address: String) {
        val target = ConnectionTarget.parse(address)
        if (target is ConnectionTarget.LegacyQr) throw DeviceUpdateRequired()
        mutable.update {
            it.copy(
                selectedDevice = SelectedDevice((target as? ConnectionTarget.Direct)?.name ?: "Cihaz", target),
            )
        }
    }

    override fun refresh() {
        perform {
            // While listening, only discovery is refreshed; otherwise addresses are refreshed
            // before start, each awaited in turn.
            if (backend.state.value.listening) backend.refreshDiscovery().join()
            else {
                backend.refreshAddresses().join()
                backend.start().join()
            }
        }
    }

    override fun receiving(enabled: Boolean) {
        // Only the backend is called here, and the collector on backend.state shows the new flag.
        backend.receiving(enabled)
    }

    override fun confirmIdentity(id: String, matches: Boolean) {
        perform {
            backend.transfers.value?.confirmIdentity(id, matches)
        }
    }

    /**
     * An id matching the pending legacy prompt completes its decision; any other id goes to the
     * coordinator, and without one nothing happens.
     */
    override fun accept(id: String) {
        perform {
            val legacy = backend.legacyIncoming.value
            if (legacy?.id == id) legacy.decision.complete(true)
            else backend.transfers.value?.accept(id)
        }
    }

    /**
     * Same routing as accept, but completes a legacy decision with false.
     */
    override fun reject(id: String) {
        perform {
            val legacy = backend.legacyIncoming.value
            if (legacy?.id == id) legacy.decision.complete(false)
            else backend.transfers.value?.reject(id)
        }
    }

    override fun pause(id: String) {
        // Pause, resume and cancel do nothing while no coordinator exists.
        perform { backend.transfers.value?.pause(id) }
    }

    override fun resume(id: String) {
        perform { backend.transfers.value?.resume(id) }
    }

    override fun cancel(id: String) {
        perform {
            backend.transfers.value?.cancel(id)
        }
    }

    override fun forget(identity: DeviceIdentity) {
        perform {
            // The forget is awaited first, so the refresh sees peers without that identity.
            backend.forget(identity).join()
            backend.transfers.value?.let { refreshDetails(it) }
        }
    }

    override fun saveName(name: String) {
        perform { configure(name = name) }
    }

    fun saveDestination(destination: Path): Job = perform { configure(destination = destination) }

    /**
     * Defaults take the backend's current values, so saveName keeps the destination and
     * saveDestination keeps the name.
     */
    private suspend fun configure(
        name: String = backend.state.value.name,
        destination: Path = backend.state.value.destination,
    ) {
        if (mutable.value.hasRunningWork) throw IllegalArgumentException("an active transfer must finish first")
        // Stop, configure and start are each awaited in this order, so the new settings are
        // applied while the backend is stopped.
        backend.stop().join()
        backend.configure(destination, name).join()
        backend.start().join()
    }

    override fun openDestination() {
        // Called directly, not through perform.
        backend.openFolder()
    }

    override fun openItem(jobId: String, entryId: String) {
        // Opening an item runs on the scope.
        perform(DesktopTransferControllerOpenItemClosure(this, jobId, entryId))
    }

    override fun dismissPreview() {
        mutable.update { it.copy(textPreview = null) }
    }

    override fun copyPreview() {
        perform {
            // Does nothing when no preview is shown.
            mutable.value.textPreview?.value?.let { text ->
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            }
        }
    }

    override fun openPreviewLink() {
        perform {
            val preview = mutable.value.textPreview
            // Only a link preview that is not truncated is opened; URI throws on a malformed
            // value, ending the action.
            if (preview?.link == true && !preview.truncated) Desktop.getDesktop().browse(URI(preview.value))
        }
    }

    override fun dismissError() {
        // Both sides are cleared: the backend's error, and the shown one, which may come from the
        // coordinator or a missing hook.
        backend.clearError()
        mutable.update { it.copy(error = null) }
    }

    override fun dismissNotice() {
        mutable.update { it.copy(notice = null) }
    }

    /**
     * Cancelling and joining the root first stops all collectors and actions before the backend is
     * closed.
     */
    suspend fun close() {
        root.cancelAndJoin()
        backend.close()
    }
}
