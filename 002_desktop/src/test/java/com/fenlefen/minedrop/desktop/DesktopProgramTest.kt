package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.session.Connector
import com.fenlefen.minedrop.store.openStore
import com.fenlefen.minedrop.transfer.GatedReader
import com.fenlefen.minedrop.transfer.Photos
import com.fenlefen.minedrop.transfer.Sender
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.eventually
import com.fenlefen.minedrop.transfer.runTest
import com.fenlefen.minedrop.transfer.until
import com.fenlefen.minedrop.ui.ContentChoice
import com.fenlefen.minedrop.ui.GeneralTransferState
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async

/** The desktop program as Main.kt joins it, two instances on 127.0.0.1, without a window. */
class DesktopProgramTest {
    /**
     * The optional `GatedReader` is passed to the controller so that tests can hold this
     * instance's file reads.
     */
    private class Instance(val reader: GatedReader? = null) {
        val dir: Path = Files.createTempDirectory("desktop")
        /**
         * `root` becomes the destination only when `start` is called with `withRoot`; otherwise
         * `DesktopFiles.load` falls back to the saved destination.
         */
        val root: Path = dir.resolve("received")
        lateinit var controller: DesktopController
        lateinit var transfers: DesktopTransferController
        /**
         * Reads the current state value on each access, so two reads can differ while work runs.
         */
        val ui: GeneralTransferState get() = transfers.state.value

        /** Starts as Main.kt does; [withRoot] stands for MINEDROP_DESKTOP_ROOT being set. */
        suspend fun start(withRoot: Boolean = true): Instance {
            // The state folder stays the same across restarts, which is why settings and history
            // survive one.
            controller = DesktopController(
                DesktopFiles(dir.resolve("state")), QrCode.installed(),
                destination = root.takeIf { withRoot }, host = "127.0.0.1", readerOverride = reader,
            )
            transfers = DesktopTransferController(controller)
            // The joined start is followed by a wait for a ready state whose address already
            // carries an id, because the address appears after start returns.
            transfers.start().join()
            transfers.state.until { it.ready && it.connectionAddress?.contains("id=") == true }
            return this
        }

        /**
         * Creates parent folders as needed, so names like "klasör/b.txt" produce a folder to
         * select.
         */
        fun file(name: String, bytes: ByteArray): Path = dir.resolve("out").resolve(name).also {
            Files.createDirectories(it.parent)
            Files.write(it, bytes)
        }

        /**
         * Waits until a job for this transfer id reaches the given state and returns that job's
         * row; sender and receiver rows share the transfer id.
         */
        suspend fun job(id: String, state: TransferJobState) =
            transfers.state.until { ui -> ui.jobs.any { it.job.transferId == id && it.job.state == state } }.jobs.first { it.job.transferId == id }
    }

    /** Sends [paths] from [a] to the address [b] shows; the first contact compares codes on both. */
    private suspend fun send(a: Instance, b: Instance, vararg paths: Path, text: String? = null): String {
        a.transfers.connect(b.ui.connectionAddress!!)
        a.transfers.addPaths(paths.toList()).join()
        text?.let { a.transfers.addText(it, link = false) }
        // The selection count must be the number of paths, plus one when text was added; `canSend`
        // alone could be true before the last addition lands.
        a.transfers.state.until { it.canSend && it.selections.size == paths.size + (if (text != null) 1 else 0) }
        // The job ids seen before sending let the new job be told apart from older ones.
        val earlier = a.ui.jobs.map { it.job.id }.toSet()
        a.transfers.send()
        return a.transfers.state.until { ui -> ui.jobs.any { it.job.id !in earlier } }.jobs.first { it.job.id !in earlier }.job.transferId
    }

    private suspend fun confirmBoth(a: Instance, b: Instance) {
        val codeA = a.transfers.state.until { it.identity != null }.identity!!
        val codeB = b.transfers.state.until { it.identity != null }.identity!!
        // Both instances must show the same code before either confirms.
        assertEquals(codeA.code, codeB.code)
        a.transfers.confirmIdentity(codeA.id, true)
        b.transfers.confirmIdentity(codeB.id, true)
    }

    @Test
    fun `the receiver starts ready and both QR codes carry its address`() = runTest {
        val a = Instance().start()
        val state = a.controller.state.value
        assertEquals(ReceiverPhase.READY, state.phase)
        // The legacy QR image decodes to a pairing URI whose host and port match the receiver.
        val legacy = PairUri.parse(QrCode.installed().decode(state.qrPng!!))
        assertEquals("127.0.0.1" to state.port, legacy.host to legacy.port)
        // The connection address parses as a direct target on the same port.
        val direct = assertIs<ConnectionTarget.Direct>(ConnectionTarget.parse(a.ui.connectionAddress!!))
        assertEquals(state.port, direct.endpoint.port)
        a.controller.renewQr().join()
        // After `renewQr` the legacy URI is different.
        assertNotEquals(legacy, PairUri.parse(QrCode.installed().decode(a.controller.state.value.qrPng!!)))
        a.transfers.close()
    }

    @Test
    fun `files, a folder, media, text and links are selected, removed and cleared`() = runTest {
        val a = Instance().start()
        // Passing the parent directory selects the folder, which adds a FOLDER entry and the file
        // inside it.
        a.transfers.addPaths(listOf(a.file("a.txt", byteArrayOf(1)), a.file("klasör/b.txt", byteArrayOf(2)).parent)).join()
        // With `media = true`, the .jpg and .mp4 files become PHOTO and VIDEO entries.
        a.transfers.addPaths(listOf(a.file("foto.jpg", byteArrayOf(3)), a.file("film.mp4", byteArrayOf(4))), media = true).join()
        a.transfers.addText("merhaba", link = false)
        // The text addition is awaited first so that the link becomes the fourth selection.
        a.transfers.state.until { it.selections.size == 3 }
        a.transfers.addText("https://example.org/x", link = true)
        val selected = a.transfers.state.until { it.selections.size == 4 }
        // Seven entries across four selections: the path selection (a file, the folder and its
        // file), the media selection, the text and the link.
        assertEquals(
            listOf(TransferContentKind.FILE, TransferContentKind.FOLDER, TransferContentKind.FILE, TransferContentKind.PHOTO, TransferContentKind.VIDEO, TransferContentKind.TEXT, TransferContentKind.LINK),
            selected.selections.flatMap { it.manifest.entries.map { e -> e.kind } },
        )
        // Removing by the selection's transfer id drops only the link.
        a.transfers.removeSelection(selected.selections.last().manifest.transferId)
        assertEquals(3, a.ui.selections.size)
        // A missing file is listed as unavailable until the user continues without it.
        a.transfers.addPaths(listOf(a.dir.resolve("yok.txt"))).join()
        assertEquals(1, a.ui.unavailable.size)
        a.transfers.continueAvailable()
        assertTrue(a.ui.unavailable.isEmpty())
        a.transfers.clearSelection()
        assertTrue(a.ui.selections.isEmpty())
        a.transfers.chooseContent(ContentChoice.FILES)
        // In this windowless setup, choosing content is expected to leave an error in the state,
        // which `dismissError` then clears.
        assertNotNull(a.ui.error)
        a.transfers.dismissError()
        assertNull(a.ui.error)
        a.transfers.close()
    }

    @Test
    fun `two instances pair by address, send, accept or decline, and show history and previews`() = runTest {
        val a = Instance().start()
        val b = Instance().start()
        val photo = a.file("foto.jpg", Random.nextBytes(200_000))
        val id = send(a, b, photo, text = "merhaba dünya")
        confirmBoth(a, b)
        val offer = b.transfers.state.until { it.incoming != null }.incoming!!
        // The photo keeps its name, and the text entry is offered as "Metin.txt".
        assertEquals(listOf("foto.jpg", "Metin.txt"), offer.names)
        b.transfers.accept(offer.jobId)
        a.job(id, TransferJobState.COMPLETED)
        val received = b.job(id, TransferJobState.COMPLETED)
        assertEquals(TransferDirection.RECEIVE, received.job.direction)
        // Picks the result whose entry is the FILE, because the photo was added without `media`
        // and so is a plain file here.
        val saved = received.job.results.first { r -> received.job.manifest.entries.first { it.id == r.entryId }.kind == TransferContentKind.FILE }
        assertContentEquals(Files.readAllBytes(photo), Files.readAllBytes(b.root.resolve(saved.savedPath!!)))
        val text = received.job.manifest.entries.first { it.kind == TransferContentKind.TEXT }
        // Opening the received text produces a text preview holding the sent string.
        b.transfers.openItem(received.job.id, text.id)
        assertEquals("merhaba dünya", b.transfers.state.until { it.textPreview != null }.textPreview!!.value)
        b.transfers.dismissPreview()
        // After the first contact, each instance lists the other among its peers.
        assertTrue(a.ui.peers.isNotEmpty() && b.ui.peers.isNotEmpty())

        // Connected again through a saved QR image; this time the receiver declines.
        val image = a.dir.resolve("qr.png").also { Files.write(it, QrCode.installed().encode(b.ui.connectionAddress!!)) }
        a.transfers.readQr(image).join()
        a.transfers.addText("ikinci", link = false)
        a.transfers.state.until { it.canSend }
        a.transfers.send()
        val second = b.transfers.state.until { it.incoming != null }.incoming!!
        b.transfers.reject(second.jobId)
        // The sender's job ends REJECTED with DECLINED.
        assertEquals(TransferRejection.DECLINED, a.transfers.state.until { ui -> ui.jobs.any { it.job.state == TransferJobState.REJECTED } }
            .jobs.first { it.job.state == TransferJobState.REJECTED }.job.rejection)
        a.transfers.close()
        b.transfers.close()
    }

    @Test
    fun `a large send pauses, resumes and is cancelled, and closing asks while it runs`() = runTest {
        val a = Instance(GatedReader()).start()
        val b = Instance().start()
        // A small first send does the pairing, so the large send afterwards goes through without a
        // code comparison.
        send(a, b, a.file("küçük.txt", byteArrayOf(1)))
        confirmBoth(a, b)
        b.transfers.accept(b.transfers.state.until { it.incoming != null }.incoming!!.jobId)
        b.transfers.state.until { ui -> ui.jobs.any { it.job.state == TransferJobState.COMPLETED } }

        a.reader!!.gated = true
        // `20 shl 20` is 20 MiB, so the transfer is still running after its first 8 MiB.
        val big = a.file("büyük.bin", Random.nextBytes(20 shl 20))
        val id = send(a, b, big)
        b.transfers.accept(b.transfers.state.until { it.incoming != null }.incoming!!.jobId)
        a.reader.allow(9)
        b.transfers.state.until { ui -> ui.jobs.any { it.job.transferId == id && it.job.progress.bytes >= 8 shl 20 } }
        // Both instances report running work while the transfer is in progress, and pausing on A
        // clears it for A.
        assertTrue(a.ui.hasRunningWork && b.ui.hasRunningWork)
        a.transfers.pause(id)
        a.job(id, TransferJobState.PAUSED)
        b.job(id, TransferJobState.PAUSED)
        assertFalse(a.ui.hasRunningWork)
        a.transfers.resume(id)
        a.reader.allow(16)
        // Progress of at least 16 MiB shows the transfer moved past the resume before it is
        // cancelled.
        b.transfers.state.until { ui -> ui.jobs.any { it.job.transferId == id && it.job.progress.bytes >= 16 shl 20 } }
        a.transfers.cancel(id)
        a.job(id, TransferJobState.CANCELLED)
        b.job(id, TransferJobState.CANCELLED)
        // Ungating before `close` keeps the sender from staying blocked on the gate.
        a.reader.gated = false
        a.transfers.close()
        b.transfers.close()
    }

    @Test
    fun `an old-version phone pairs with the legacy QR and its photos land once approved`() = runTest {
        val desktop = Instance().start()
        // A separate store stands in for the phone, and it pairs with the `Connector` through the
        // legacy QR URI.
        val phone = openStore(desktop.dir.resolve("phone").toString())
        val peer = Connector.pair(PairUri.parse(QrCode.installed().decode(desktop.controller.state.value.qrPng!!)), phone, "Telefon")
        val photos = listOf(desktop.file("IMG_1.jpg", Random.nextBytes(70_000)), desktop.file("VID_2.mp4", Random.nextBytes(90_000)))
        val session = Connector.open(peer, phone)
        // The phone sends in the background while the desktop shows a prompt whose job id starts
        // with "legacy:".
        val sending = async { Sender.send(session, Photos(photos)) }
        val prompt = desktop.transfers.state.until { it.incoming?.jobId?.startsWith("legacy:") == true }.incoming!!
        assertEquals(listOf("IMG_1.jpg", "VID_2.mp4"), prompt.names)
        assertEquals("Telefon", prompt.name)
        desktop.transfers.accept(prompt.jobId)
        // Accepting lets both items go through, so the sender reports two sent.
        assertEquals(2, sending.await().sent)
        session.close()
        // The history row appears once the prompt has cleared, with the phone's name and two
        // items.
        val history = desktop.transfers.state.until { it.legacyHistory.isNotEmpty() && it.incoming == null }.legacyHistory.single()
        assertEquals("Telefon" to 2L, history.deviceName to history.items)
        for (photo in photos) {
            // The landing path is found by file name anywhere under the root, and its bytes are
            // then compared with the source.
            val landed = Files.walk(desktop.root).use { paths -> paths.filter { it.fileName.toString() == photo.fileName.toString() }.findFirst().get() }
            assertContentEquals(Files.readAllBytes(photo), Files.readAllBytes(landed))
        }
        desktop.transfers.close()
    }

    @Test
    fun `settings, receiving, forgetting a device and a restart`() = runTest {
        val a = Instance(GatedReader()).start()
        val b = Instance().start()
        a.transfers.saveName("Masaüstü A")
        // The address carries the new name percent-encoded as UTF-8, with ü as %C3%BC and the
        // space as %20.
        a.transfers.state.until { it.name == "Masaüstü A" && it.ready && it.connectionAddress?.contains("n=Masa%C3%BCst%C3%BC%20A") == true }
        val elsewhere = a.dir.resolve("başka")
        // After changing the destination, the test waits until the receiver is ready again with an
        // address.
        a.transfers.saveDestination(elsewhere).join()
        a.transfers.state.until { it.destination == elsewhere.toString() && it.ready && it.connectionAddress != null }

        send(b, a, b.file("not.txt", byteArrayOf(5)))
        confirmBoth(b, a)
        a.transfers.accept(a.transfers.state.until { it.incoming != null }.incoming!!.jobId)
        b.transfers.state.until { ui -> ui.jobs.any { it.job.state == TransferJobState.COMPLETED } }
        // The file received after the change lands under the new destination.
        assertTrue(Files.walk(elsewhere).use { paths -> paths.anyMatch { it.fileName.toString() == "not.txt" } })

        // With receiving off, the sender is answered at once.
        a.transfers.receiving(false)
        a.transfers.state.until { !it.receiving }
        val refused = send(b, a, b.file("iki.txt", byteArrayOf(6)))
        // With receiving off, the send is answered RECEIVING_DISABLED without any prompt.
        assertEquals(TransferRejection.RECEIVING_DISABLED, b.job(refused, TransferJobState.REJECTED).job.rejection)

        // A paused send, the settings, the history and the trusted devices survive a restart.
        a.transfers.receiving(true)
        a.reader!!.gated = true
        // 9 MiB is just over one 8 MiB chunk, so the paused send still has bytes left.
        val paused = send(a, b, a.file("büyük.bin", Random.nextBytes(9 shl 20)))
        b.transfers.accept(b.transfers.state.until { it.incoming != null }.incoming!!.jobId)
        a.reader.allow(8)
        b.transfers.state.until { ui -> ui.jobs.any { it.job.transferId == paused && it.job.progress.bytes >= 8 shl 20 } }
        a.transfers.pause(paused)
        a.job(paused, TransferJobState.PAUSED)
        a.transfers.close()
        a.reader.gated = false
        // Starting without a root makes the destination come from the saved settings instead of
        // the test folder.
        a.start(withRoot = false)
        assertEquals("Masaüstü A", a.ui.name)
        assertEquals(elsewhere.toString(), a.ui.destination)
        assertTrue(a.ui.receiving)
        val restored = a.transfers.state.until { ui -> ui.jobs.any { it.job.transferId == paused } }
        // B is the only peer restored from the store.
        assertEquals(1, restored.peers.size)
        // The history still holds the earlier completed receive of "not.txt".
        assertTrue(restored.jobs.any { it.job.state == TransferJobState.COMPLETED && it.job.direction == TransferDirection.RECEIVE })
        a.transfers.resume(paused)
        a.job(paused, TransferJobState.COMPLETED)

        // Forgetting B by identity empties the peer list.
        a.transfers.forget(a.ui.peers.single().identity)
        a.transfers.state.until { it.peers.isEmpty() }
        a.transfers.close()
        b.transfers.close()
    }
}
