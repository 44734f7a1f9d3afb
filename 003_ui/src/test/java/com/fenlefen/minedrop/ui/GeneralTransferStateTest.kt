/*
 * Unit tests for the flags derived from GeneralTransferState and for the shared helpers
 * formatCount, formatBytes, galleryMediaKind and jobStatus. Shared fixtures supply a one-entry
 * manifest, a selection over it, a peer identity and a device builder. Each test changes one input
 * at a time from a passing baseline and checks the result.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceAdvertisement
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.session.PairUri
import com.fenlefen.minedrop.transfer.ContentAccessFailure
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobEvent
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.UnavailableContent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GeneralTransferStateTest {
    /**
     * The manifest has one FILE entry "a" of 4 bytes; the selection maps that id to a content
     * reference.
     */
    private val manifest = TransferManifest("t1", listOf("a"), listOf(TransferEntry("a", "a.txt", TransferContentKind.FILE, 4)))
    private val selection = SelectedContent(manifest, mapOf("a" to ContentReference("token", null)))
    /**
     * A 32-byte identity filled with ones, used as the incoming sender and the verified peer.
     */
    private val peer = DeviceIdentity(ByteArray(32) { 1 })

    private fun device(id: String, accepting: Boolean = true, versions: Set<Int> = setOf(2)) = DiscoveredDevice(
        id,
        DeviceAdvertisement("PC", "0".repeat(32), 4000, versions, setOf(TransferContentKind.FILE), accepting),
        setOf(DeviceEndpoint("10.0.0.2", 4000)),
    )

    @Test
    fun canSendNeedsReadyContentAndAReachableTarget() {
        // The baseline meets every condition for sending; each copy below breaks exactly one of
        // them.
        val ready = GeneralTransferState(
            ready = true,
            selections = listOf(selection),
            selectedDevice = SelectedDevice("PC", ConnectionTarget.Nearby("pc")),
            discovery = DiscoveryState(DiscoveryStatus.SEARCHING, listOf(device("pc"))),
        )
        assertTrue(ready.canSend)
        assertFalse(ready.copy(ready = false).canSend)
        assertFalse(ready.copy(selectedDevice = null).canSend)
        // A selection still being prepared blocks sending.
        assertFalse(ready.copy(selectionBusy = true).canSend)
        assertFalse(ready.copy(selections = emptyList()).canSend)
        // Any unavailable content blocks sending, even when a usable selection exists.
        assertFalse(ready.copy(unavailable = listOf(UnavailableContent("b.txt", ContentAccessFailure.UNAVAILABLE))).canSend)
        // A nearby target must still be discovered, accepting and speaking version 2.
        assertFalse(ready.copy(discovery = DiscoveryState(DiscoveryStatus.SEARCHING)).canSend)
        assertFalse(ready.copy(discovery = DiscoveryState(DiscoveryStatus.SEARCHING, listOf(device("pc", accepting = false)))).canSend)
        assertFalse(ready.copy(discovery = DiscoveryState(DiscoveryStatus.SEARCHING, listOf(device("pc", versions = setOf(1))))).canSend)
        // A discovered device whose id differs from the Nearby target's id does not count as
        // reachable.
        assertFalse(ready.copy(discovery = DiscoveryState(DiscoveryStatus.SEARCHING, listOf(device("other")))).canSend)
        // A direct address needs no discovery; an old-version QR never sends.
        val direct = ConnectionTarget.Direct(DeviceEndpoint("10.0.0.3", 4000), "PC", null)
        // A Direct target sends even with discovery STOPPED.
        assertTrue(ready.copy(selectedDevice = SelectedDevice("PC", direct), discovery = DiscoveryState(DiscoveryStatus.STOPPED)).canSend)
        // The legacy target is built by parsing the URI that PairUri.build produced, and sending
        // still stays off.
        val legacy = ConnectionTarget.LegacyQr(PairUri.parse(PairUri("10.0.0.5", 4000, ByteArray(32), "Eski").build()))
        assertFalse(ready.copy(selectedDevice = SelectedDevice("Eski", legacy)).canSend)
    }

    @Test
    fun pausedJobsAreNotRunningWorkButALegacyReceiveIs() {
        // A job that is only queued already counts as running work.
        val queued = TransferJob.outgoing(manifest).transition(TransferJobEvent.Queue)
        val paused = queued.transition(TransferJobEvent.Pause(TransferPauseReason.USER))
        val cancelled = queued.transition(TransferJobEvent.Cancel)
        // An empty default state has no running work.
        assertFalse(GeneralTransferState().hasRunningWork)
        assertTrue(GeneralTransferState(jobs = listOf(GeneralJob(queued, "PC"))).hasRunningWork)
        // Paused and cancelled jobs together still count as idle.
        assertFalse(GeneralTransferState(jobs = listOf(GeneralJob(paused, "PC"), GeneralJob(cancelled, "PC"))).hasRunningWork)
        // A legacy receive counts as running work with no jobs at all.
        assertTrue(GeneralTransferState(legacyReceiving = true).hasRunningWork)
    }

    @Test
    fun formattersGroupDigitsAndRoundUnits() {
        // formatCount leaves numbers below 1,000 as they are and groups larger ones with dots.
        assertEquals("999", formatCount(999))
        assertEquals("1.234.567", formatCount(1_234_567))
        // formatBytes steps by 1,000 and prints one decimal with a comma. 1,440,000 is 1.44 MB,
        // shown as 1,4 MB, and Long.MAX_VALUE, about 9.22×10^18, is 9,2 EB.
        assertEquals("999 B", formatBytes(999))
        assertEquals("1,0 KB", formatBytes(1_000))
        assertEquals("1,4 MB", formatBytes(1_440_000))
        assertEquals("9,2 EB", formatBytes(Long.MAX_VALUE))
    }

    @Test
    fun galleryMediaKindReadsKindThenTypeThenName() {
        // Entries share the id "e" and size 1; only path, kind and type vary.
        fun entry(path: String, kind: TransferContentKind, type: String? = null) = TransferEntry("e", path, kind, 1, type)
        assertEquals(TransferContentKind.VIDEO, galleryMediaKind(entry("v", TransferContentKind.VIDEO)))
        // A FILE with an image type becomes PHOTO even though the type is upper-case and the name
        // has no image extension.
        assertEquals(TransferContentKind.PHOTO, galleryMediaKind(entry("x.bin", TransferContentKind.FILE, "image/PNG")))
        // A generic octet-stream type falls back to the file name.
        assertEquals(TransferContentKind.VIDEO, galleryMediaKind(entry("clip.mp4", TransferContentKind.FILE, "application/octet-stream")))
        // With no type and a non-media name, the result is null.
        assertNull(galleryMediaKind(entry("notes.txt", TransferContentKind.FILE)))
        // TEXT entries are never gallery media, even with an image name.
        assertNull(galleryMediaKind(entry("a.jpg", TransferContentKind.TEXT)))
    }

    @Test
    fun jobStatusDependsOnDirectionPauseReasonAndResults() {
        // An outgoing job that is queued and then connected reports connecting.
        val connecting = TransferJob.outgoing(manifest).transition(TransferJobEvent.Queue).transition(TransferJobEvent.Connect)
        assertEquals("Bağlanıyor", jobStatus(connecting))
        val receiving = TransferJob.incoming(manifest, peer).transition(TransferJobEvent.Accepted)
        assertEquals("Alınıyor", jobStatus(receiving))
        // A network pause on an incoming job is labelled as resumable.
        val dropped = receiving.transition(TransferJobEvent.Pause(TransferPauseReason.NETWORK))
        assertEquals("Bağlantı kesildi · devam edebilirsin", jobStatus(dropped))
        // Resuming an incoming job waits for the sender instead of reporting receiving.
        assertEquals("Gönderen bekleniyor", jobStatus(dropped.transition(TransferJobEvent.Resume())))
        assertEquals(
            "Yarım kalan aktarım · devam edebilirsin",
            jobStatus(connecting.transition(TransferJobEvent.Pause(TransferPauseReason.PROCESS_RESTART))),
        )
        // The job passes identity, acceptance and content verification before finishing.
        val verifying = connecting.transition(TransferJobEvent.IdentityVerified(peer))
            .transition(TransferJobEvent.Accepted).transition(TransferJobEvent.VerifyContent)
        val done = TransferItemResult("a", TransferItemStatus.VERIFIED, 4)
        val failed = TransferItemResult("a", TransferItemStatus.FAILED, 0, failure = TransferFailure.IO_ERROR)
        // One verified result means complete, while one failed result gives the partial-failure
        // label.
        assertEquals("Tamamlandı", jobStatus(verifying.transition(TransferJobEvent.Finish(listOf(done)))))
        assertEquals("Bazı öğeler aktarılamadı", jobStatus(verifying.transition(TransferJobEvent.Finish(listOf(failed)))))
    }
}
