/*
 * Starts the desktop window and connects its parts. A DesktopController is built from environment
 * overrides and wrapped in a DesktopTransferController, whose state drives GeneralTransferApp. The
 * transfer controller's callbacks are wired to Swing file choosers, a QR dialog and window
 * drag-and-drop. If work is still running when the window is closed, the user is asked to confirm,
 * and transfers are always closed before the app exits. When MINEDROP_DESKTOP_TEST_OUTPUT is set,
 * the connection address is written to that file.
 */
package com.fenlefen.minedrop.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferApp
import com.fenlefen.minedrop.ui.MineDropTheme
import com.fenlefen.minedrop.ui.monoStyle
import java.awt.Dimension
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetAdapter
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun main() = application {
    // Built once for the application's lifetime. Each environment variable that is unset gives
    // null: the state folder then falls back to desktopStateDirectory(), while destination and
    // host are passed as null.
    val controller = remember {
        DesktopController(
            files = DesktopFiles(
                System.getenv("MINEDROP_DESKTOP_STATE")
                    ?.let(Path::of)
                    ?: desktopStateDirectory(),
            ),
            qr = QrCode.installed(),
            destination = System.getenv("MINEDROP_DESKTOP_ROOT")?.let(Path::of),
            host = System.getenv("MINEDROP_DESKTOP_HOST"),
        )
    }
    val state by controller.state.collectAsState()
    val transfers = remember { DesktopTransferController(controller) }
    // The State object is kept as well as the delegated value so the QR encoding coroutine can
    // read generalState.value at the moment it runs, not a value captured when the coroutine
    // started.
    val generalState = transfers.state.collectAsState()
    val general by generalState
    var confirmClose by remember { mutableStateOf(false) }
    // null means no QR dialog is shown; true shows the legacy QR taken from controller state;
    // false shows a QR encoded from the connection address.
    var qrMode by remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    // The effect suspends on the job returned by start() and is cancelled when the transfers
    // instance leaves composition.
    LaunchedEffect(transfers) { transfers.start().join() }
    LaunchedEffect(controller) {
        // Without the variable the effect returns at once and nothing is written.
        val output = System.getenv("MINEDROP_DESKTOP_TEST_OUTPUT")?.let(Path::of) ?: return@LaunchedEffect
        withContext(Dispatchers.IO) {
            // Once the receiver is ready, the connection address (the text of the connection QR) is written.
            controller.state.first { it.phase == ReceiverPhase.READY }
            // The wait is ordered: first the READY phase, then a non-null address. The file is
            // therefore written only after both conditions hold.
            val address = transfers.state.first { it.connectionAddress != null }.connectionAddress
            Files.writeString(output, address)
        }
    }

    Window(
        onCloseRequest = {
            if (general.hasRunningWork) {
                confirmClose = true
            } else {
                // The exit happens inside the coroutine after close() returns, so transfers are
                // shut down before the application exits.
                scope.launch {
                    transfers.close()
                    exitApplication()
                }
            }
        },
        state = rememberWindowState(width = 1120.dp, height = 790.dp),
        title = "MineDrop",
    ) {
        // Sets a minimum size of 960 by 640 pixels; this is reassigned on every recomposition of
        // the window content.
        window.minimumSize = Dimension(960, 640)
        // The callbacks are reassigned after every successful recomposition. This lets them
        // capture the latest state (for example state.destination) and the current window.
        SideEffect {
            transfers.onChooseContent = { choice ->
                SwingUtilities.invokeLater {
                    val chooser = JFileChooser().apply {
                        dialogTitle = choice.label
                        isMultiSelectionEnabled = true
                        // FOLDER accepts only directories and every other choice accepts only
                        // files; multi-selection lets several be picked at once.
                        fileSelectionMode = if (choice == ContentChoice.FOLDER) {
                            JFileChooser.DIRECTORIES_ONLY
                        } else {
                            JFileChooser.FILES_ONLY
                        }
                        if (choice == ContentChoice.MEDIA) {
                            // Only MEDIA gets an extension filter. The accept-all filter is left
                            // enabled, so the user can still switch to all files.
                            fileFilter = FileNameExtensionFilter(
                                "Fotoğraf ve video",
                                "jpg",
                                "jpeg",
                                "png",
                                "heic",
                                "heif",
                                "webp",
                                "gif",
                                "avif",
                                "mov",
                                "mp4",
                                "m4v",
                                "mkv",
                                "webm",
                            )
                        }
                    }
                    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                        // media is true only for the MEDIA choice, even though FOLDER selections
                        // go through the same call.
                        transfers.addPaths(
                            chooser.selectedFiles.map { it.toPath() },
                            media = choice == ContentChoice.MEDIA,
                        )
                    }
                }
            }
            transfers.onChooseDestination = {
                SwingUtilities.invokeLater {
                    // The chooser opens at the current destination, and directory-only mode with
                    // no accept-all filter keeps the pick to a folder.
                    val chooser = JFileChooser(state.destination.toFile()).apply {
                        dialogTitle = "Kayıt klasörünü seç"
                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                        isAcceptAllFileFilterUsed = false
                    }
                    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                        transfers.saveDestination(chooser.selectedFile.toPath())
                    }
                }
            }
            transfers.onShowQr = { legacy ->
                scope.launch {
                    // For the legacy QR, the code waits for renewQr to finish before opening the
                    // dialog, so the dialog starts with a fresh qrPng. The other mode opens
                    // immediately.
                    if (legacy) {
                        controller.renewQr().join()
                    }
                    qrMode = legacy
                }
            }
            transfers.onScanQr = {
                SwingUtilities.invokeLater {
                    val chooser = JFileChooser().apply {
                        dialogTitle = "QR görseli seç"
                        fileFilter = FileNameExtensionFilter("QR görseli", "png", "jpg", "jpeg")
                    }
                    if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                        // Only the first selected image is passed on, because multi-selection is
                        // not enabled here.
                        transfers.readQr(chooser.selectedFile.toPath())
                    }
                }
            }
        }
        // Keyed on the window, so the drop target is installed once per window and removed when
        // the window leaves composition. The final true argument creates the target active.
        DisposableEffect(window) {
            val target = DropTarget(
                window.contentPane,
                DnDConstants.ACTION_COPY,
                object : DropTargetAdapter() {
                    override fun drop(event: DropTargetDropEvent) {
                        // Drops that carry no file list are refused, so text or other data never
                        // reaches addPaths.
                        if (!event.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                            event.rejectDrop()
                            return
                        }
                        event.acceptDrop(DnDConstants.ACTION_COPY)
                        try {
                            // The list is cast without element types; filterIsInstance then drops
                            // any entry that is not a File. addPaths is called without a media
                            // argument.
                            val files = event.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<*>
                            transfers.addPaths(files.filterIsInstance<File>().map(File::toPath))
                            event.dropComplete(true)
                        } catch (failure: Exception) {
                            System.err.println(
                                "MINEDROP_DESKTOP_ERROR " +
                                    "stage=drop detail=${failure::class.simpleName}",
                            )
                            event.dropComplete(false)
                        }
                    }
                },
                true,
            )
            onDispose {
                target.isActive = false
                // The target is detached only if it is still the pane's target, so a target
                // installed later is not removed.
                if (window.contentPane.dropTarget === target) window.contentPane.dropTarget = null
            }
        }
        GeneralTransferApp(general, transfers)
        // Confirming closes transfers and then exits, matching the close-request path; dismissing
        // only hides the dialog.
        if (confirmClose) {
            MineDropTheme {
                AlertDialog(
                    onDismissRequest = { confirmClose = false },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                scope.launch {
                                    transfers.close()
                                    exitApplication()
                                }
                            },
                        ) { Text("Duraklat ve çık") }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmClose = false }) { Text("Vazgeç") }
                    },
                    title = { Text("Aktarım sürüyor") },
                    text = {
                        Text(
                            "Devam eden işleri duraklatıp uygulamadan çıkmak istiyor musun? " +
                                "Sonraki açılışta devam edebilirsin.",
                        )
                    },
                )
            }
        }
        qrMode?.let { legacy ->
            val encodedResult by produceState<Result<ByteArray>?>(null, legacy, general.connectionAddress) {
                if (!legacy) {
                    value = withContext(Dispatchers.IO) {
                        runCatching { controller.qr.encode(checkNotNull(generalState.value.connectionAddress)) }
                    }
                }
            }
            // The legacy mode shows the controller's PNG. The other mode shows the encoded bytes,
            // which stay null while encoding is pending or after it has failed.
            val png = if (legacy) state.qrPng else encodedResult?.getOrNull()
            // Skia decodes the image only when the byte array changes, not on every recomposition.
            val bitmap = remember(png) {
                png?.let { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }
            }
            MineDropTheme {
                AlertDialog(
                    onDismissRequest = { qrMode = null },
                    confirmButton = {
                        TextButton(onClick = { qrMode = null }) { Text("Kapat") }
                    },
                    dismissButton = {
                        if (!legacy) Unit else TextButton(onClick = { controller.renewQr() }) { Text("Yenile") }
                    },
                    title = { Text(if (legacy) "Eski sürüm için QR" else "Bu cihazla bağlan") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // There are three outcomes. A decoded image is shown; a legacy dialog
                            // without a PNG, or a failed encode, shows an error; a pending encode
                            // shows a spinner.
                            if (bitmap != null) {
                                Image(
                                    bitmap = bitmap,
                                    contentDescription = "MineDrop bağlantı QR kodu",
                                    modifier = Modifier.fillMaxWidth().height(280.dp),
                                    filterQuality = FilterQuality.None,
                                )
                            } else if (legacy || encodedResult?.isSuccess == false) {
                                Text("QR gösterilemiyor. Yeniden dene veya adresle bağlan.")
                            } else {
                                CircularProgressIndicator()
                            }
                            if (!legacy) {
                                // The raw address is shown as text under the new-style QR so it
                                // can be entered by hand.
                                general.connectionAddress?.let {
                                    Text(it, style = monoStyle())
                                }
                            }
                            Text(
                                "Diğer cihazda bu QR kodunu tara. Gelen aktarım için ayrıca onayın istenir.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * The defaults read the real system, while tests can pass their own values. On Windows,
 * LOCALAPPDATA gives "<LOCALAPPDATA>/MineDrop", and without it the result is
 * "<home>/AppData/Local/MineDrop". An OS name containing "Mac" gives "<home>/Library/Application
 * Support/MineDrop". Any other OS uses XDG_DATA_HOME, or else "<home>/.local/share/MineDrop".
 */
internal fun desktopStateDirectory(
    os: String = System.getProperty("os.name"),
    home: Path = Path.of(System.getProperty("user.home")),
    environment: Map<String, String> = System.getenv(),
): Path {
    return when {
        // Windows is checked first with a case-insensitive prefix match; the Mac test matches
        // "Mac" anywhere in the name, for example "Mac OS X".
        os.startsWith("Windows", ignoreCase = true) ->
            environment["LOCALAPPDATA"]?.let { Path.of(it).resolve("MineDrop") }
                ?: home.resolve("AppData/Local/MineDrop")
        os.contains("Mac", ignoreCase = true) ->
            home.resolve("Library/Application Support/MineDrop")
        else ->
            environment["XDG_DATA_HOME"]?.let { Path.of(it).resolve("MineDrop") }
                ?: home.resolve(".local/share/MineDrop")
    }
}
