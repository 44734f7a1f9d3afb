/*
 * Tests the TransferUiState rules behind the send button, the busy state and the progress
 * fraction. Each case starts from a ready baseline and changes one field.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.SendProgress
import com.fenlefen.minedrop.transfer.TransferStats
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules TransferApp's send button and progress bar rely on. */
class TransferUiStateTest {
    /**
     * The baseline has a peer, full access, 3 photos and 1 video, so selectedCount is 4.
     */
    private val ready = TransferUiState(peerName = "Masaüstü", photoAccess = PhotoAccess.ALLOWED, photos = 3, videos = 1)

    @Test
    fun startNeedsAPeerAccessAndASelectedItemOutsideOtherWork() {
        assertTrue(ready.canStart)
        assertTrue(ready.copy(photoAccess = PhotoAccess.LIMITED).canStart)
        // Switching photos off leaves the one video; switching videos off too leaves nothing.
        assertEquals(1, ready.copy(includePhotos = false).selectedCount)
        assertFalse(ready.copy(includePhotos = false, includeVideos = false).canStart)
        // Each of these single changes is enough to block starting.
        listOf(
            ready.copy(peerName = null),
            ready.copy(photoAccess = PhotoAccess.DENIED),
            ready.copy(photoAccess = PhotoAccess.NOT_REQUESTED),
            ready.copy(galleryLoading = true),
            ready.copy(pairing = true),
            ready.copy(phase = TransferPhase.PAUSED),
        ).forEach { assertFalse(it.canStart, it.toString()) }
        // Exactly PREPARING, SENDING and PAUSING are busy, in declaration order.
        assertEquals(
            listOf(TransferPhase.PREPARING, TransferPhase.SENDING, TransferPhase.PAUSING),
            TransferPhase.entries.filter { ready.copy(phase = it).busy },
        )
    }

    @Test
    fun fractionCountsProcessedAssetsAndIsUnknownWithoutATotal() {
        val stats = TransferStats(sent = 1, skipped = 1, failed = 1, bytes = 10)
        // processed is sent+skipped+failed = 3, and with 4 total assets the fraction is 3/4 =
        // 0.75; 100 is the byte total.
        assertEquals(0.75f, ready.copy(progress = SendProgress(4, 100, stats)).fraction)
        assertNull(ready.copy(progress = SendProgress(4, null, stats)).fraction)
        // A zero asset total gives null instead of a division by zero.
        assertNull(ready.copy(progress = SendProgress(0, 0, stats)).fraction)
        assertNull(ready.fraction)
    }
}
