/*
 * Unit tests for the TransferJob state machine, applying events through transition with no I/O. A
 * manifest with one 10-byte file and one empty folder gives fixed totals, so progress and finish
 * results can be checked against them. The tests walk a full send, the pause and resume rules, and
 * events that transition must refuse with IllegalStateException.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TransferJobTest {
    /**
     * A 32-byte identity with every byte 1; its hex form, "01" repeated 32 times, appears in
     * incoming job ids.
     */
    private val peer = DeviceIdentity(ByteArray(32) { 1 })
    private val manifest = TransferManifest(
        "job",
        listOf("a", "d"),
        listOf(
            TransferEntry("a", "a.txt", TransferContentKind.FILE, 10),
            TransferEntry("d", "d", TransferContentKind.FOLDER, 0),
        ),
    )
    private val results = listOf(
        TransferItemResult("a", TransferItemStatus.VERIFIED, 10, "a.txt"),
        TransferItemResult("d", TransferItemStatus.VERIFIED, 0, "d"),
    )

    /**
     * Applies the events left to right, each transition returning the next job, so an illegal
     * event throws at its own position.
     */
    private fun TransferJob.then(vararg events: TransferJobEvent) = events.fold(this) { job, event -> job.transition(event) }

    @Test
    fun `a send goes from draft through verification to completed`() {
        val job = TransferJob.outgoing(manifest).then(
            TransferJobEvent.Queue,
            TransferJobEvent.Connect,
            TransferJobEvent.VerificationRequired,
            TransferJobEvent.IdentityVerified(peer),
            TransferJobEvent.Accepted,
            TransferJobEvent.Progress(TransferProgress(4, 0, "a")),
            TransferJobEvent.VerifyContent,
            TransferJobEvent.Finish(results),
        )
        assertEquals(TransferJobState.COMPLETED, job.state)
        // After Finish, progress holds the manifest totals, 10 bytes and 2 entries, not the 4
        // bytes last reported.
        assertEquals(TransferProgress(10, 2), job.progress)
        assertEquals("job", job.id)
        // Incoming ids are "receive:", the peer key in hex and the manifest id, while an outgoing
        // id is the manifest id itself.
        assertEquals("receive:${"01".repeat(32)}:job", TransferJob.incoming(manifest, peer).id)
    }

    @Test
    fun `pause and resume follow their rules`() {
        val running = TransferJob.incoming(manifest, peer).then(TransferJobEvent.Accepted)
        val byUser = running.transition(TransferJobEvent.Pause(TransferPauseReason.USER))
        // A pause by the user cannot be ended by an automatic resume.
        assertFailsWith<IllegalStateException> { byUser.transition(TransferJobEvent.Resume(automatic = true)) }
        // A manual resume goes back to CONNECTING.
        assertEquals(TransferJobState.CONNECTING, byUser.transition(TransferJobEvent.Resume()).state)
        val byNetwork = running.transition(TransferJobEvent.Pause(TransferPauseReason.NETWORK))
        // A network pause can be resumed automatically.
        assertEquals(TransferJobState.CONNECTING, byNetwork.transition(TransferJobEvent.Resume(automatic = true)).state)
        // A newer reason replaces the stored one; a draft cannot be paused.
        assertEquals(TransferPauseReason.USER, byNetwork.transition(TransferJobEvent.Pause(TransferPauseReason.USER)).pauseReason)
        assertFailsWith<IllegalStateException> { TransferJob.outgoing(manifest).transition(TransferJobEvent.Pause(TransferPauseReason.USER)) }
    }

    @Test
    fun `wrong events, backward progress and terminal jobs are refused`() {
        val running = TransferJob.incoming(manifest, peer).then(TransferJobEvent.Accepted, TransferJobEvent.Progress(TransferProgress(5, 0)))
        // Progress must not go backward, here from 5 to 4.
        assertFailsWith<IllegalStateException> { running.transition(TransferJobEvent.Progress(TransferProgress(4, 0))) }
        // Progress must not pass the manifest's 10 bytes.
        assertFailsWith<IllegalStateException> { running.transition(TransferJobEvent.Progress(TransferProgress(11, 0))) }
        // A current entry of d, the zero-size folder, is refused at 6 bytes.
        assertFailsWith<IllegalStateException> { running.transition(TransferJobEvent.Progress(TransferProgress(6, 0, "d"))) }
        // Reject is refused once the job has been accepted.
        assertFailsWith<IllegalStateException> { running.transition(TransferJobEvent.Reject(TransferRejection.DECLINED)) }
        assertFailsWith<IllegalStateException> {
            // Finish must cover every manifest entry; one result out of two is refused.
            running.then(TransferJobEvent.VerifyContent).transition(TransferJobEvent.Finish(results.take(1)))
        }
        val changedPeer = TransferJob.outgoing(manifest, peer).then(TransferJobEvent.Queue, TransferJobEvent.Connect)
        // An outgoing job made for one peer cannot be verified as a different identity.
        assertFailsWith<IllegalStateException> { changedPeer.transition(TransferJobEvent.IdentityVerified(DeviceIdentity(ByteArray(32)))) }
        val cancelled = running.transition(TransferJobEvent.Cancel)
        assertTrue(cancelled.terminal)
        // A terminal job refuses every further event, Fail included.
        assertFailsWith<IllegalStateException> { cancelled.transition(TransferJobEvent.Fail(TransferFailure.IO_ERROR)) }
        // A Reject straight from the new incoming job is allowed and keeps its reason.
        val rejected = TransferJob.incoming(manifest, peer).transition(TransferJobEvent.Reject(TransferRejection.TIMED_OUT))
        assertEquals(TransferRejection.TIMED_OUT, rejected.rejection)
    }
}
