/*
 * Runs two in-process devices against each other through their transfer coordinators, stores and
 * gated file readers, and checks pairing, offers, pause, resume, cancel, restart and reconnection.
 * A send is enqueued on the sender's coordinator, and the test then waits on each side's jobs
 * until they reach the expected state. The sender's job is looked up by the manifest's transfer
 * id, while the receiver's job is looked up by the id that `receiveId` builds. `paired` runs the
 * first-contact send that both sides confirm, and most tests call it before the step they check.
 * `firstChunkSent` holds the sender's reads so that a large transfer can be stopped partway
 * through.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.session.DeviceIdentityChanged
import com.fenlefen.minedrop.session.HandshakeRejected
import com.fenlefen.minedrop.session.PairingVerificationFailed
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/** Two devices on this machine, pairing and transferring through the new protocol. */
class TwoDevicesTest {
    /**
     * Both helpers build `SelectedContent`: `files` from paths on disk and `inline` from text.
     */
    private val files = FileContentAccess()
    private val inline = InlineContentAccess()
    /**
     * 20 MiB, or 20,971,520 bytes: large enough that a transfer is still running after its first 8
     * MiB chunk and can be paused or cancelled mid-file.
     */
    private val large = 20 * 1024 * 1024

    /**
     * Queues the content for the target device and returns the manifest's transfer id, which the
     * tests then use as the sender's job id.
     */
    private suspend fun send(from: Device, to: Device, content: SelectedContent): String {
        from.coordinator.enqueue(content, to.target, to.name)
        return content.manifest.transferId
    }

    /**
     * The receiver keys its job by the sender's static public key in hex plus the transfer id, for
     * example "receive:<hex>:t1", so every receive-side lookup has to go through this helper.
     */
    private fun receiveId(from: Device, transferId: String) = "receive:${from.identity.staticPublic.toHexString()}:$transferId"

    /** Pairs [a] with [b] through a first small send that [b] accepts. */
    private suspend fun paired(a: Device, b: Device) {
        // The first send to an unknown device triggers code comparison, and both sides must
        // confirm before the receiver sees the offer.
        val id = send(a, b, inline.text("merhaba"))
        a.compare(true)
        b.compare(true)
        b.nextOffer().accept()
        // Waiting for COMPLETED means the pairing has been stored on both sides before the caller
        // continues.
        a.await(id, TransferJobState.COMPLETED)
    }

    /** Sends [big] with the sender's reads gated, accepted, until the receiver holds its first 8 MiB chunk. */
    private suspend fun firstChunkSent(a: Device, b: Device, big: Path): String {
        // Gating before the send means no file bytes are read until `allow` releases some.
        a.reader.gated = true
        val id = send(a, b, files.prepare(listOf(big)))
        b.nextOffer().accept()
        // Releases a fixed number of reads and then waits on the receiver's progress rather than
        // on the sender, because the chunk counts only once the receiver holds it.
        a.reader.allow(9)
        // `8 shl 20` is 8,388,608 bytes, the first 8 MiB chunk.
        b.coordinator.jobs.until { jobs -> jobs.any { it.id == receiveId(a, id) && it.progress.bytes >= 8 shl 20 } }
        return id
    }

    /**
     * Finds the result for one entry in the receiver's job and resolves its saved path against the
     * destination folder; the `!!` requires that the entry was actually saved.
     */
    private fun saved(device: Device, job: TransferJob, entry: TransferEntry): Path =
        device.destination.resolve(job.results.first { it.entryId == entry.id }.savedPath!!)

    @Test
    fun `first contact pairs both devices once both confirm the same code`() = runTest {
        val a = Device("A")
        val b = Device("B")
        val id = send(a, b, inline.text("merhaba"))
        // Before either side confirms, the send waits in AWAITING_VERIFICATION.
        assertEquals(TransferJobState.AWAITING_VERIFICATION, a.await(id, TransferJobState.AWAITING_VERIFICATION).state)
        // Both comparisons run concurrently, and each returns the code it showed; equal codes on
        // both sides are the pairing condition.
        val codes = listOf(async { a.compare(true) }, async { b.compare(true) }).map { it.await() }
        assertEquals(codes[0], codes[1])
        // The code is four groups of four characters joined by hyphens, drawn from digits and
        // uppercase letters other than I, L, O and U.
        assertTrue(Regex("[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){3}").matches(codes[0]))
        // An offer reaching B shows that the transfer continued once both sides confirmed.
        b.nextOffer()
        // A stores B under the name B announced, keyed by B's static public key.
        assertEquals("B", assertNotNull(a.store.peerByKey(b.identity.staticPublic)).name)
        assertNotNull(b.store.peerByKey(a.identity.staticPublic))
    }

    @Test
    fun `a code mismatch on either side stops pairing and stores nothing`() = runTest {
        // Runs the whole scenario twice with fresh devices, once with each side answering the
        // comparison negatively.
        for (rejecting in listOf("receiver", "sender")) {
            val a = Device("A")
            val b = Device("B")
            val id = send(a, b, inline.text("merhaba"))
            // Only one side answers, and false is enough to fail the send, so the other side's
            // comparison is left open.
            if (rejecting == "receiver") launch { b.compare(false) } else launch { a.compare(false) }
            assertEquals(TransferFailure.IDENTITY_MISMATCH, a.await(id, TransferJobState.FAILED).failure)
            // Waits for B's pending comparison to be cleared before checking the stores, so the
            // check does not race the teardown.
            b.coordinator.comparisons.until { it.isEmpty() }
            assertTrue(a.store.peers().isEmpty() && b.store.peers().isEmpty())
            // Only a rejection on the receiver reports `PairingVerificationFailed` in B's error
            // list, so that check is limited to the receiver case.
            if (rejecting == "receiver") b.errors.toList().let { errors -> assertTrue(errors.any { it is PairingVerificationFailed }) }
        }
    }

    @Test
    fun `an accepted send lands files, a folder and a text with the same bytes`() = runTest {
        val a = Device("A")
        val b = Device("B")
        paired(a, b)
        val one = a.write("bir.txt", "birinci dosya".encodeToByteArray())
        val two = a.write("iki.bin", Random.nextBytes(100_000))
        // The folder path points at the directory that holds the file written in the same step.
        val folder = a.dir.resolve("outbox/Klasör").also { a.write("Klasör/alt/üç.txt", "üçüncü".encodeToByteArray()) }
        val builder = ContentManifestBuilder()
        // One builder merges the file selection (two files and a folder) with a text entry into a
        // single manifest and transfer.
        builder.include(files.prepare(listOf(one, two, folder)))
        builder.include(inline.text("selam"))
        val id = send(a, b, builder.build())
        val offer = b.nextOffer()
        // The offer shows the receiver's destination folder as a string.
        assertEquals(b.destination.toString(), offer.destination)
        offer.accept()
        val sent = a.await(id, TransferJobState.COMPLETED)
        val received = b.await(receiveId(a, id), TransferJobState.COMPLETED)
        // Maps each received relative path to its source file; the nested file keeps its folder
        // prefix, as in "Klasör/alt/üç.txt".
        val expected = mapOf("bir.txt" to one, "iki.bin" to two, "Klasör/alt/üç.txt" to folder.resolve("alt/üç.txt"))
        for (entry in received.manifest.entries.filter { it.kind != TransferContentKind.FOLDER }) {
            val bytes = Files.readAllBytes(saved(b, received, entry))
            // Only the text entry has no path in `expected`, so the elvis operator supplies its
            // original bytes.
            val original = expected[entry.relativePath]?.let(Files::readAllBytes) ?: "selam".encodeToByteArray()
            // Compares BLAKE2b-256 digests instead of raw arrays; equal digests mean equal content
            // for these sizes.
            assertContentEquals(Blake2b.hash256(original), Blake2b.hash256(bytes))
        }
        // The subfolder is a FOLDER entry of its own, and it must exist as a directory on the
        // receiver.
        assertTrue(saved(b, received, received.manifest.entries.first { it.relativePath == "Klasör/alt" }).toFile().isDirectory)
        // The total of per-entry saved bytes on the receiver must equal the byte count the sender
        // reports as sent.
        assertEquals(received.results.map { it.bytes }.sum(), sent.progress.bytes)
        // Each store holds two rows, the pairing send and this one, both COMPLETED.
        assertEquals(listOf("COMPLETED", "COMPLETED"), a.store.transfers.all().map { it.state })
        assertEquals(listOf("COMPLETED", "COMPLETED"), b.store.transfers.all().map { it.state })
    }

    @Test
    fun `a declined, unanswered or refused offer ends the send rejected`() = runTest {
        val a = Device("A")
        // A 3,000 ms confirmation window lets the unanswered offer time out within the test.
        val b = Device("B", confirmationMs = 3_000)
        paired(a, b)
        val declined = send(a, b, inline.text("bir"))
        b.coordinator.reject(b.nextOffer().jobId)
        assertEquals(TransferRejection.DECLINED, a.await(declined, TransferJobState.REJECTED).rejection)
        assertEquals(TransferRejection.DECLINED, b.await(receiveId(a, declined), TransferJobState.REJECTED).rejection)

        val unanswered = send(a, b, inline.text("iki"))
        // With no answer, both sides end REJECTED with TIMED_OUT, and the receiver's incoming
        // prompt is cleared.
        assertEquals(TransferRejection.TIMED_OUT, a.await(unanswered, TransferJobState.REJECTED).rejection)
        assertEquals(TransferRejection.TIMED_OUT, b.await(receiveId(a, unanswered), TransferJobState.REJECTED).rejection)
        assertNull(b.coordinator.incoming.value)

        // With receiving switched off, the receiver refuses the offer without prompting.
        b.coordinator.setReceivingEnabled(false)
        val refused = send(a, b, inline.text("üç"))
        assertEquals(TransferRejection.RECEIVING_DISABLED, a.await(refused, TransferJobState.REJECTED).rejection)
        // A refused offer leaves no job on the receiver at all.
        assertTrue(b.coordinator.jobs.value.none { it.transferId == refused })
    }

    @Test
    fun `pause keeps verified chunks and resume from either side finishes the file`() = runTest {
        val a = Device("A")
        val b = Device("B")
        paired(a, b)
        val big = a.write("büyük.bin", Random.nextBytes(large))
        val id = firstChunkSent(a, b, big)
        val receive = receiveId(a, id)

        // Paused on the receiver: the sender sees the connection end.
        b.coordinator.pause(receive)
        // More reads let the sender reach its next chunk, which is when it notices the connection
        // has ended.
        a.reader.allow(8)
        // The two sides record different reasons: NETWORK on the sender, which only lost the
        // connection, and USER on the receiver, which paused by hand.
        assertEquals(TransferPauseReason.NETWORK, a.await(id, TransferJobState.PAUSED).pauseReason)
        assertEquals(TransferPauseReason.USER, b.job(receive).pauseReason)
        // The receive row is looked up by sender identity, direction and transfer id, and its
        // stored chunks for the single entry must survive the pause.
        val row = b.store.transfers.find(a.identity, TransferDirection.RECEIVE, id)!!
        val entry = b.job(receive).manifest.entries.single().id
        assertTrue(b.store.transfers.chunks(row.id, entry).isNotEmpty())

        // Resumed on the receiver through the resume request; the kept chunk is not sent again.
        b.coordinator.resume(receive)
        // Waiting for at least 16 MiB shows the second chunk arrived after the resume, with the
        // first one kept.
        a.reader.allow(16)
        b.coordinator.jobs.until { jobs -> jobs.any { it.id == receive && it.progress.bytes >= 16 shl 20 } }

        // Paused on the sender, which then refuses the receiver's request until resumed by hand.
        a.coordinator.pause(id)
        assertEquals(TransferPauseReason.NETWORK, b.await(receive, TransferJobState.PAUSED).pauseReason)
        // While the sender is paused by hand, a resume asked for by the receiver fails with
        // `TransferResumeRejected` carrying DECLINED.
        assertEquals(TransferRejection.DECLINED, assertFailsWith<TransferResumeRejected> { b.coordinator.resume(receive) }.reason)
        // Ungating lets the rest of the file flow once the sender resumes it.
        a.reader.gated = false
        a.coordinator.resume(id)
        a.await(id, TransferJobState.COMPLETED)
        val done = b.await(receive, TransferJobState.COMPLETED)
        // The saved file must match the source byte for byte across the pause and both resumes.
        assertContentEquals(Files.readAllBytes(big), Files.readAllBytes(saved(b, done, done.manifest.entries.single())))
    }

    @Test
    fun `cancel from either side ends the transfer and removes partial files`() = runTest {
        val a = Device("A")
        val b = Device("B")
        paired(a, b)
        val big = a.write("büyük.bin", Random.nextBytes(large))
        // Each pass starts a new transfer of the same file, first cancelled by the sender and then
        // by the receiver.
        for (side in listOf("sender", "receiver")) {
            val id = firstChunkSent(a, b, big)
            val receive = receiveId(a, id)
            if (side == "sender") {
                a.coordinator.cancel(id)
                b.await(receive, TransferJobState.CANCELLED)
            } else {
                b.coordinator.cancel(receive)
                // The sender, busy reading its file, learns of it when its next chunk cannot go out.
                a.reader.allow(8)
                // A cancel by the receiver leaves the sender PAUSED rather than CANCELLED, because
                // the sender only sees its chunk fail to go out.
                a.await(id, TransferJobState.PAUSED)
            }
            // Releases more reads so the sender is not left blocked on the gate.
            a.reader.allow(8)
            val row = b.store.transfers.find(a.identity, TransferDirection.RECEIVE, id)!!
            assertEquals("CANCELLED", row.state)
            // Both the staging folder and the transfer's own folder must end up with no regular
            // files; `eventually` retries because the cleanup can finish after the state change.
            for (folder in listOf(".minedrop-transfer", row.directory!!)) {
                eventually { Files.walk(b.destination.resolve(folder)).use { paths -> paths.noneMatch { it.isRegularFile() } } }
            }
            if (side == "sender") {
                // Waits for the sender's CANCELLED state and then checks that its stored row says
                // the same.
                assertEquals("CANCELLED", a.await(id, TransferJobState.CANCELLED).let { a.store.transfers.all().first { it.transfer_id == id }.state })
            } else {
                // A cancelled id is never taken again: the sender's resume is declined.
                a.reader.gated = false
                // Resuming the cancelled transfer from the sender is answered DECLINED, and the
                // job ends REJECTED.
                a.coordinator.resume(id)
                assertEquals(TransferRejection.DECLINED, a.await(id, TransferJobState.REJECTED).rejection)
            }
        }
    }

    @Test
    fun `a restarted coordinator restores a paused send and resumes it`() = runTest {
        val a = Device("A")
        val b = Device("B")
        paired(a, b)
        // A declined transfer is set up first, so the restart can show that it is restored as it
        // was.
        val declined = send(a, b, inline.text("bir"))
        b.coordinator.reject(b.nextOffer().jobId)
        a.await(declined, TransferJobState.REJECTED)
        b.await(receiveId(a, declined), TransferJobState.REJECTED)
        val big = a.write("büyük.bin", Random.nextBytes(large))
        val id = firstChunkSent(a, b, big)
        a.coordinator.pause(id)
        b.await(receiveId(a, id), TransferJobState.PAUSED)
        // Stopping and starting the coordinator reloads the jobs from the same store.
        a.stop()
        a.reader.gated = false
        a.start()
        // The hand pause is restored with its USER reason.
        assertEquals(TransferPauseReason.USER, a.job(id).pauseReason)
        // A declined send stays declined and leaves nothing to resume.
        assertEquals(TransferJobState.REJECTED, a.job(declined).state)
        // No drafts remain after the restart.
        assertTrue(a.store.transfers.drafts().isEmpty())
        a.coordinator.resume(id)
        a.await(id, TransferJobState.COMPLETED)
        val done = b.await(receiveId(a, id), TransferJobState.COMPLETED)
        assertContentEquals(Files.readAllBytes(big), Files.readAllBytes(saved(b, done, done.manifest.entries.single())))
    }

    @Test
    fun `a paired device reconnects by its key and a changed identity is refused`() = runTest {
        val a = Device("A")
        val b = Device("B")
        paired(a, b)
        // The stored peer record is what the connection is pinned to.
        val peer = a.store.peerByKey(b.identity.staticPublic)!!
        // Opening and closing at once shows that reconnecting by the stored key works without a
        // new pairing.
        a.connections.open(peer, b.target).close()
        val stranger = Device("C")
        // Same address and name but another device's identity hint, so the open fails with
        // `DeviceIdentityChanged`.
        val changed = ConnectionTarget.Direct(b.target.endpoint, "B", stranger.target.identityHint)
        assertFailsWith<DeviceIdentityChanged> { a.connections.open(peer, changed) }
        // Another device answering at the paired device's address cannot complete the pinned handshake.
        assertFailsWith<HandshakeRejected> { a.connections.open(peer, ConnectionTarget.Direct(stranger.target.endpoint, "B", b.target.identityHint)) }
    }
}
