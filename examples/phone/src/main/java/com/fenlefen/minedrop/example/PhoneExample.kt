/*
 * STAND-IN FOR THE PHONE'S PHOTO LIBRARY: this example plays the older phone app on a computer.
 * It has no photo library, so the image and video files (by extension) of one folder,
 * MINEDROP_PHONE_PHOTOS, stand in for it. "Granting access" only reads that folder.
 *
 * It does the phone's part and no more: pair with a desktop's legacy QR ("Eski sürüm QR") through
 * Connector.pair, then send the selected photos and videos through Connector.open and Sender.send,
 * with pause and finish. Run it with: mvn -q -Pphone-example compile exec:exec
 */
package com.fenlefen.minedrop.example

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.fenlefen.minedrop.desktop.QrCode
import com.fenlefen.minedrop.session.Connector
import com.fenlefen.minedrop.session.HandshakeRejected
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.session.PairUriException
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.openStore
import com.fenlefen.minedrop.transfer.AssetReader
import com.fenlefen.minedrop.transfer.AssetSource
import com.fenlefen.minedrop.transfer.RemoteTransferError
import com.fenlefen.minedrop.transfer.Sender
import com.fenlefen.minedrop.ui.PairingCandidate
import com.fenlefen.minedrop.ui.PhotoAccess
import com.fenlefen.minedrop.ui.TransferActions
import com.fenlefen.minedrop.ui.TransferApp
import com.fenlefen.minedrop.ui.TransferPhase
import com.fenlefen.minedrop.ui.TransferRecord
import com.fenlefen.minedrop.ui.TransferUiState
import com.fenlefen.minedrop.wire.AssetMeta
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extensions are lower-cased before lookup, so "IMG.JPG" counts as a photo.
 */
private val PHOTOS = setOf("jpg", "jpeg", "png", "heic", "heif", "webp", "gif", "avif")
private val VIDEOS = setOf("mov", "mp4", "m4v", "mkv", "webm")
private val Path.photo get() = extension.lowercase() in PHOTOS
private val Path.video get() = extension.lowercase() in VIDEOS

/**
 * The state directory and the media folder come from environment variables, or default to folders
 * under java.io.tmpdir.
 */
fun main() {
    val tmp = System.getProperty("java.io.tmpdir")
    val store = openStore(System.getenv("MINEDROP_PHONE_STATE") ?: Path.of(tmp, "minedrop-phone").toString())
    val phone = PhoneExample(store, Path.of(System.getenv("MINEDROP_PHONE_PHOTOS") ?: Path.of(tmp, "minedrop-phone-photos").toString()))
    application {
        // collectAsState recomposes TransferApp on each new state, and the PhoneExample itself is
        // passed as the actions.
        val state by phone.state.collectAsState()
        Window(onCloseRequest = ::exitApplication, title = "MineDrop telefon örneği", state = rememberWindowState(width = 440.dp, height = 820.dp)) {
            TransferApp(state, phone)
        }
    }
}

/** The phone app's actions over a [store] of its own and a folder [library] standing in for the photo library. */
class PhoneExample(private val store: Store, private val library: Path) : TransferActions {
    /**
     * peerName starts from the store's latest peer, so an already paired run opens on the
     * selection screen.
     */
    private val mutable = MutableStateFlow(TransferUiState(peerName = store.latestPeer()?.name))
    val state: StateFlow<TransferUiState> = mutable
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; the IO dispatcher runs
     * folder reads and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the parsed URI between pair and confirmQrPairing or cancelQrPairing; it is written
     * from the Swing thread and from IO coroutines.
     */
    @Volatile private var candidate: PairUri? = null
    /**
     * Set by sendNew, so pause can close the open session.
     */
    @Volatile private var session: SecureSession? = null
    private var sending: Job? = null

    override fun requestAccess() {
        // Access is granted at once, and the counts are then filled by reading the folder.
        mutable.update { it.copy(photoAccess = PhotoAccess.ALLOWED) }
        refreshLibrary()
    }

    override fun openSettings() = fail("Bu örnekte sistem ayarları yok; fotoğraf kitaplığının yerine $library klasörü kullanılıyor.")

    override fun refreshLibrary() {
        // The old error is cleared when loading starts. On success, state.error is kept, so an
        // error set while loading stays visible.
        mutable.update { it.copy(galleryLoading = true, error = null) }
        scope.launch {
            // A missing or unreadable folder gives zero counts and an error message instead of
            // crashing the coroutine.
            val files = runCatching { media() }
            mutable.update { state ->
                val found = files.getOrDefault(emptyList())
                state.copy(
                    galleryLoading = false,
                    photos = found.count { it.photo },
                    videos = found.count { it.video },
                    error = if (files.isFailure) "Fotoğraf klasörü okunamadı: $library" else state.error,
                )
            }
        }
    }

    override fun selectPhotos(selected: Boolean) = mutable.update { it.copy(includePhotos = selected) }

    override fun selectVideos(selected: Boolean) = mutable.update { it.copy(includeVideos = selected) }

    override fun pair(uri: String) {
        // An invalid URI only sets an error; fail returns Unit, which pair returns.
        val parsed = try { PairUri.parse(uri) } catch (_: PairUriException) { return fail("Bu bir MineDrop eşleşme bağlantısı değil.") }
        candidate = parsed
        // Nothing connects yet: the dialog shows name and host:port until the user confirms.
        mutable.update { it.copy(pairingCandidate = PairingCandidate(parsed.name, "${parsed.host}:${parsed.port}"), error = null) }
    }

    /** Picks a saved image of the desktop's legacy QR; a phone would use its camera here. */
    override fun scanQr() = SwingUtilities.invokeLater {
        // The chooser accepts only png, jpg and jpeg images.
        val chooser = JFileChooser().apply {
            dialogTitle = "QR görseli seç"
            fileFilter = FileNameExtensionFilter("QR görseli", "png", "jpg", "jpeg")
        }
        // Cancelling the chooser changes nothing.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@invokeLater
        val file = chooser.selectedFile.toPath()
        // Decoding runs off the Swing thread. Decoded text goes to pair, which can still reject it
        // as not a pairing URI.
        scope.launch {
            runCatching { QrCode.installed().decode(Files.readAllBytes(file)) }
                .onSuccess(::pair)
                .onFailure { fail("Görselde QR kodu okunamadı.") }
        }
    }

    override fun confirmQrPairing() {
        // Without a candidate this does nothing, and clearing it first makes a second confirm a
        // no-op.
        val uri = candidate ?: return
        candidate = null
        mutable.update { it.copy(pairingCandidate = null, pairing = true, error = null) }
        scope.launch {
            try {
                // The phone registers under the fixed name "Telefon"; the returned peer's name
                // becomes peerName.
                val peer = Connector.pair(uri, store, "Telefon")
                mutable.update { it.copy(pairing = false, peerName = peer.name) }
            } catch (e: Exception) {
                mutable.update { it.copy(pairing = false, error = "Eşleşme olmadı: ${describe(e)}") }
            }
        }
    }

    override fun cancelQrPairing() {
        candidate = null
        mutable.update { it.copy(pairingCandidate = null) }
    }

    override fun sendNew() {
        val current = mutable.value
        // A busy phase or a still-active job refuses a second start.
        if (current.busy || sending?.isActive == true) return
        // The peer comes from the store, not from state.peerName.
        val peer = store.latestPeer() ?: return fail("Önce bir bilgisayarla eşleş.")
        // Old progress, stats and speed are cleared before the job starts.
        mutable.update { it.copy(phase = TransferPhase.PREPARING, progress = null, stats = null, bytesPerSecond = 0.0, error = null) }
        sending = scope.launch {
            try {
                // The filter uses the snapshot taken at call time, so toggling photos or videos
                // during a send has no effect on it.
                val files = media().filter { if (it.photo) current.includePhotos else current.includeVideos }
                // The session is published before sending so pause can close it.
                val opened = Connector.open(peer, store).also { session = it }
                try {
                    mutable.update { it.copy(phase = TransferPhase.SENDING) }
                    // The speed is counted from the first asset, after the desktop has answered the offer.
                    var started = 0L
                    val stats = Sender.send(opened, FolderSource(files)) { progress ->
                        if (started == 0L && progress.asset != null) started = System.nanoTime()
                        val seconds = (System.nanoTime() - started) / 1e9
                        // Speed stays 0 until more than 0.2 s have passed since the first asset,
                        // which avoids huge values from tiny intervals; 5,000,000 bytes after 2 s
                        // gives 2,500,000 bytes per second.
                        val speed = if (started != 0L && seconds > 0.2) progress.stats.bytes / seconds else 0.0
                        mutable.update { it.copy(progress = progress, stats = progress.stats, bytesPerSecond = speed) }
                    }
                    // The record stores the finish time in epoch milliseconds.
                    val record = TransferRecord(peer.name, stats, System.currentTimeMillis())
                    mutable.update { it.copy(phase = TransferPhase.COMPLETE, stats = stats, bytesPerSecond = 0.0, lastTransfer = record) }
                } finally {
                    // NonCancellable lets the close finish even when a pause has cancelled this
                    // job.
                    withContext(NonCancellable) { opened.close() }
                }
            } catch (e: Exception) {
                // A pause cancels this job; that is not an error.
                ensureActive()
                // Any other failure returns to SELECTION with a readable reason, so the user can
                // send again.
                mutable.update { it.copy(phase = TransferPhase.SELECTION, error = "Gönderim olmadı: ${describe(e)}") }
            }
        }
    }

    override fun pause() {
        // Without a started job there is nothing to pause.
        val job = sending ?: return
        // Pausing works only while busy, and only once.
        if (!mutable.value.busy || mutable.value.phase == TransferPhase.PAUSING) return
        mutable.update { it.copy(phase = TransferPhase.PAUSING) }
        scope.launch {
            // Cancelling first makes ensureActive rethrow in the send job. Closing unblocks its
            // socket I/O, and join waits for its finally block.
            job.cancel()
            // Closing the session ends a read or write that is blocked on the socket.
            session?.close()
            job.join()
            // PAUSED is set only if the phase is still PAUSING, so a send that reached COMPLETE
            // before the cancel stays COMPLETE.
            mutable.update { if (it.phase == TransferPhase.PAUSING) it.copy(phase = TransferPhase.PAUSED, bytesPerSecond = 0.0) else it }
        }
    }

    /**
     * Ignored while busy; otherwise it returns to SELECTION and keeps lastTransfer.
     */
    override fun finish() = mutable.update {
        if (it.busy) it else it.copy(phase = TransferPhase.SELECTION, progress = null, stats = null, bytesPerSecond = 0.0)
    }

    private fun fail(message: String) = mutable.update { it.copy(error = message) }

    /**
     * Lists only the top level of the folder, closes the stream through use, and sorts by path; a
     * missing folder throws, which callers catch.
     */
    private fun media(): List<Path> = Files.list(library).use { paths ->
        paths.filter { it.isRegularFile() && (it.photo || it.video) }.sorted().toList()
    }

    /**
     * Known failure types get fixed texts, and anything else falls back to its message or class
     * name.
     */
    private fun describe(e: Exception) = when (e) {
        is HandshakeRejected -> "bilgisayar reddetti (QR kodunun süresi dolmuş ya da kod kullanılmış olabilir)."
        is RemoteTransferError -> "bilgisayar aktarımı kabul etmedi."
        is TransportException, is java.io.IOException -> "bilgisayara bağlanılamadı ya da bağlantı koptu."
        is TimeoutCancellationException -> "bilgisayar zamanında yanıt vermedi."
        else -> e.message ?: e::class.simpleName.orEmpty()
    }
}

/** The selected files, keyed by file name. */
private class FolderSource(private val files: List<Path>) : AssetSource {
    /**
     * Each file name is both the display name and the source key; lastModified is in epoch
     * milliseconds.
     */
    override suspend fun list() = files.map { AssetMeta(it.name, it.name, Files.size(it), it.getLastModifiedTime().toMillis(), null) }

    override suspend fun open(meta: AssetMeta): AssetReader? {
        // Returns null when the requested key matches no selected file.
        val input = Files.newInputStream(files.firstOrNull { it.name == meta.sourceKey } ?: return null)
        return object : AssetReader {
            // The blocking stream read runs on the IO dispatcher and returns -1 at end of stream,
            // like InputStream.read.
            override suspend fun read(buf: ByteArray, off: Int, len: Int) = withContext(Dispatchers.IO) { input.read(buf, off, len) }

            override fun close() = input.close()
        }
    }
}
