/*
 * Starts the desktop receiver once, under the controller's lifecycle lock. It builds things in a
 * fixed order: a transfer sink, the opened store, a transfer coordinator, a bound TCP listener, a
 * pairing offer with its QR PNG, and a session Listener. Then it publishes READY, launches the
 * receiver job and advertises the device. The controller's mutable state carries phase, ports, QR
 * image and peers to observers, while coordinator, activeStore, offer, listener, receiverJob and
 * advertised are controller fields set along the way. Any failure before READY goes through
 * resetAfterStop, which releases only what this start opened and returns the phase to STOPPED.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.session.PairingOffer
import com.fenlefen.minedrop.session.SessionConfig
import com.fenlefen.minedrop.session.TcpListener
import com.fenlefen.minedrop.session.TrustedConnectionHandler
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileTransferSink
import com.fenlefen.minedrop.transfer.TransferCancelled
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferSink

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/**
 * Starts the receiver under the controller's lifecycle lock: opens the store, binds the TCP listener,
 * publishes the pairing offer and advertises the device for discovery.
 */
internal class DesktopControllerStartClosure(
    private val controller: DesktopController,
    private val onlyIfRequested: Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(launchScope: CoroutineScope) {
        with(controller) {
            lifecycle.withLock {
                // With onlyIfRequested set, the call does nothing unless some earlier start set
                // requested. Otherwise this call records the request itself, so a later
                // conditional start will proceed.
                if (onlyIfRequested && !requested) return
                requested = true
                // A second start is a no-op while a receiver job is still active or the phase is
                // STARTING or READY, so only a STOPPED receiver with no live job gets set up
                // again.
                if (receiverJob?.isActive == true || mutable.value.phase != ReceiverPhase.STOPPED) return
                // Setup reads this one snapshot throughout, so state edits made during the start
                // do not change the name, port, destination or receiving flag used here.
                val current = mutable.value
                // Without a host address there is nothing to put in the pairing offer. The phase
                // stays STOPPED and only a message is shown.
                val hostAddress = current.host ?: run {
                    mutable.update { it.copy(error = "Bir yerel ağa bağlanıp ağ adresini yenile.") }
                    return
                }
                // Observers see STARTING, and any earlier error is cleared, before any IO work
                // begins.
                mutable.update { it.copy(phase = ReceiverPhase.STARTING, error = null) }
                // Both stay null until their step succeeds, so the rollback closes only a listener
                // or store that this start actually created.
                var tcp: TcpListener? = null
                var startedStore: Store? = null
                try {
                    val sink = withContext(Dispatchers.IO, DesktopControllerStartSinkClosure(current))
                    // The writability check runs after the sink is built. A non-writable
                    // destination throws here and is handled like any other start failure, ending
                    // in STOPPED with a start report.
                    if (!Files.isWritable(current.destination)) throw IllegalArgumentException("destination is not writable")
                    val store = withContext(Dispatchers.IO, DesktopControllerStartOpenStoreClosure(controller))
                    startedStore = store
                    // activeStore is exposed as soon as the store opens, and resetAfterStop clears
                    // it again on failure.
                    activeStore = store
                    withContext(Dispatchers.IO, DesktopControllerStartImportClosure(controller, store, current))
                    // destinationPath reads mutable.value on each call, so a destination changed
                    // after start applies to later transfers. transferSinkFor, by contrast, is
                    // bound to the store opened by this start.
                    val transfer = DefaultTransferCoordinator(
                        scope = scope,
                        store = store,
                        connections = DeviceConnections(
                            directory = discoveryService,
                            store = store,
                            localName = current.name,
                        ),
                        blobReader = reader,
                        destinationPath = { mutable.value.destination.toString() },
                        transferSinkFor = { manifest, sender, destinationRoot -> transferSinkFor(store, manifest, sender, destinationRoot) },
                    )
                    // The coordinator is published before the bind, so if binding or any later
                    // step throws, the catch blocks can still close it through coordinator.value.
                    coordinator.value = transfer
                    transfer.setReceivingEnabled(current.receivingEnabled)
                    transfer.ready()
                    // The listener binds fixedHost when one is set, otherwise every interface.
                    // From here on, the offer, the state and the advertisement all use boundPort
                    // rather than the requested listenPort.
                    val boundListener = TcpListener.bind(fixedHost ?: "0.0.0.0", current.listenPort)
                    tcp = boundListener
                    // The offer carries the host address from state, not the bind address,
                    // together with the port actually bound.
                    val pairingOffer = PairingOffer.create(hostAddress, boundListener.boundPort, current.name)
                    val qrImage = withContext(Dispatchers.IO, DesktopControllerStartPngClosure(controller, pairingOffer))
                    val receiverListener = Listener(
                        tcp = boundListener,
                        store = store,
                        offer = pairingOffer,
                        config = SessionConfig(),
                        onPaired = { onPeerPaired(store, it) },
                        onSession = DesktopControllerStartLegacySessionClosure(transfer, controller, store, sink),
                        onError = { onReceiveFailed(it) },
                        trustedConnection = TrustedConnectionHandler(
                            deviceName = { identity -> resolvePeerName(store, identity) },
                            compare = DesktopControllerStartCompareClosure(transfer, controller),
                            onSession = DesktopControllerStartTrustedSessionClosure(transfer, controller, store),
                        ),
                    )
                    offer = pairingOffer
                    listener = receiverListener
                    mutable.update {
                        val peers = store.peers().map { peer -> DesktopPeer(peer.name, peer.paired_at) }
                        // listenPort and port both take the bound port, and the peer list is
                        // rebuilt from the store, at the same moment the phase becomes READY.
                        it.copy(phase = ReceiverPhase.READY, listenPort = boundListener.boundPort, port = boundListener.boundPort, qrPng = qrImage, qrExpiresAt = pairingOffer.expiresAt, qrAvailable = true, peers = peers)
                    }
                    saveCurrent()
                    // The receiver job runs on the controller's scope, not the scope passed to
                    // invoke, so it keeps running after this start returns.
                    receiverJob = scope.launch(block = DesktopControllerStartReceiverClosure(receiverListener, controller, transfer, store))
                    // The identity hint advertised here is derived from the public key of the
                    // identity the store returns. resolvePeerName compares discovered devices
                    // using the same hint function.
                    val deviceIdentity = store.identity { X25519.keyPair() }
                    advertised = DeviceAdvertisement(
                        name = current.name,
                        identityHint = DiscoveryTxt.identityHint(DeviceIdentity(deviceIdentity.publicKey)),
                        port = boundListener.boundPort,
                        versions = setOf(1, 2),
                        capabilities = TransferContentKind.entries.toSet(),
                        acceptingTransfers = current.receivingEnabled,
                    )
                    // Discovery failure does not stop the start. A thrown exception and a FAILED
                    // or PERMISSION_DENIED status both lead to the same report, and the receiver
                    // stays READY for QR pairing.
                    try {
                        discoveryService.start(advertised!!)
                        if (discovery.value.status == DiscoveryStatus.FAILED || discovery.value.status == DiscoveryStatus.PERMISSION_DENIED) {
                            report("discovery", IllegalStateException("discovery unavailable"), "Cihaz keşfi başlatılamadı. QR ile eşlemeye devam edebilirsin.")
                        }
                    } catch (cause: CancellationException) {
                        // Cancellation is rethrown so that the outer cancellation branch rolls
                        // back the whole start instead of treating it as a discovery problem.
                        throw cause
                    } catch (cause: Exception) {
                        report("discovery", cause, "Cihaz keşfi başlatılamadı. QR ile eşlemeye devam edebilirsin.")
                    }
                    // This marker is reached only when every setup step has succeeded.
                    marker("READY")
                } catch (cause: CancellationException) {
                    // NonCancellable, or the close would throw at once in this cancelled coroutine
                    // and skip the rollback below.
                    withContext(NonCancellable) { coordinator.value?.close() }
                    resetAfterStop(tcp, startedStore)
                    mutable.update { it.copy(phase = ReceiverPhase.STOPPED, port = null, qrPng = null, qrAvailable = false) }
                    throw cause
                } catch (cause: Exception) {
                    // The coroutine is not cancelled on this path, so the coordinator is closed
                    // directly without NonCancellable.
                    coordinator.value?.close()
                    resetAfterStop(tcp, startedStore)
                    mutable.update {
                        it.copy(
                            phase = ReceiverPhase.STOPPED,
                            port = null,
                            qrPng = null,
                            qrAvailable = false,
                        )
                    }
                    // The start failure is reported after the rollback has finished and the phase
                    // is back to STOPPED.
                    report("start", cause, "Alıcı başlatılamadı. Hedef klasörün yazılabilir olduğunu ve ağ adresini kontrol et.")
                }
            }
        }
    }
}

/**
 * The listener is closed before the store, and a receiver job this start launched is cancelled and
 * awaited in between. The store is still closed if closing the listener throws, because of the
 * finally block.
 */
private suspend fun DesktopController.resetAfterStop(tcp: TcpListener?, startedStore: Store?) {
    // The coordinator and store references are cleared before anything is closed, so nothing reads
    // them while they shut down.
    coordinator.value = null
    activeStore = null
    try {
        // As in stop(): the listener this start made is closed, which ends its job's accept
        // without an error report, before the job is joined.
        listener?.close()
        tcp?.close()
        // Joining runs under NonCancellable so that it still waits when reached from the
        // cancellation branch. When the failure happened before the launch, there is no job from
        // this start to wait for.
        withContext(NonCancellable) { receiverJob?.cancelAndJoin() }
    } finally {
        startedStore?.close()
    }
}

/**
 * Each incoming transfer gets a new FileTransferSink rooted at the destination path the
 * coordinator supplies, tied to the store opened by this start.
 */
private fun transferSinkFor(
    opened: Store,
    manifest: TransferManifest,
    sender: DeviceIdentity,
    destinationRoot: String,
): TransferSink = FileTransferSink(Path.of(destinationRoot), manifest, sender, opened)

private fun DesktopController.onPeerPaired(
    opened: Store,
    peer: Peer,
) {
    // After each pairing the peer list is re-read from the store, so the state shows the newly
    // paired peer along with earlier ones.
    mutable.update { current ->
        val peers = opened.peers().map { DesktopPeer(it.name, it.paired_at) }
        // The QR image stays on only while the offer is still available after this pairing.
        // Otherwise it is cleared.
        val refreshedImage = if (offer?.available == true) current.qrPng else null
        current.copy(
            peers = peers,
            qrAvailable = offer?.available == true,
            qrPng = refreshedImage,
        )
    }
    // The marker is emitted only after the state update above has been applied.
    marker("PAIRED")
}

private fun DesktopController.onReceiveFailed(cause: Throwable) {
    // A TransferCancelled is dropped silently. Every other throwable from the listener is reported
    // under "receive".
    if (cause !is TransferCancelled) {
        report("receive", cause, "Bağlantı tamamlanamadı. Cihazın açık ve aynı ağda olduğundan emin ol.")
    }
}

// Prefers the name a discovered device advertises, then the stored peer name.
private fun DesktopController.resolvePeerName(opened: Store, identity: DeviceIdentity): String {
    // The first discovered device whose advertised hint matches this identity's hint is used.
    val device = discoveryService.state.value.devices.firstOrNull {
        it.advertisement.identityHint == DiscoveryTxt.identityHint(identity)
    }
    // For example, an identity that is neither discovered nor stored gets the fixed default name.
    return device?.advertisement?.name ?: opened.peerByKey(identity.staticPublic)?.name ?: "Yeni cihaz"
}
