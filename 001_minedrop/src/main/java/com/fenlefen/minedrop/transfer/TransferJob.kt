/*
 * Models one file transfer as an immutable state machine: each event passed to transition checks
 * the current state and returns a new job, leaving this one unchanged. A send job starts as a
 * draft and moves through queued, connecting, optional verification, acceptance, transferring and
 * verifying to completed, while a receive job starts already awaiting acceptance with a known
 * peer. Pause, resume, reject, fail and cancel branch off this path, and once a terminal state is
 * reached every further transition throws. Progress and final results are checked against the
 * manifest's entries, sizes and item count, and restore rebuilds a stored job through the same
 * checks.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

class TransferJob private constructor(
    val manifest: TransferManifest,
    val direction: TransferDirection,
    val state: TransferJobState,
    val peer: DeviceIdentity? = null,
    val progress: TransferProgress = TransferProgress(),
    val pauseReason: TransferPauseReason? = null,
    val rejection: TransferRejection? = null,
    val failure: TransferFailure? = null,
    val results: List<TransferItemResult> = emptyList(),
) {
    // Received jobs are keyed by the sender's static key as well, since transfer ids are chosen by the sender.
    val id: String get() = if (direction == TransferDirection.SEND) {
        // The checkNotNull in the receive branch holds because incoming requires a peer and
        // restore rejects a null peer for any receive job.
        transferId
    } else {
        "receive:${checkNotNull(peer).staticPublic.toHexString()}:$transferId"
    }

    val transferId: String get() = manifest.transferId

    /**
     * COMPLETED, REJECTED, FAILED and CANCELLED are terminal.
     */
    val terminal: Boolean get() = state in terminalStates

    /**
     * Every disallowed event throws IllegalStateException through check or expect.
     */
    fun transition(event: TransferJobEvent): TransferJob {
        // Fail and Cancel accept any state, so this guard is what stops them after a job has
        // ended.
        check(!terminal) { "transfer $transferId is terminal: $state" }
        return when (event) {
            TransferJobEvent.Queue -> {
                expect(TransferJobState.DRAFT)
                next(TransferJobState.QUEUED)
            }
            TransferJobEvent.Connect -> {
                expect(TransferJobState.QUEUED)
                next(TransferJobState.CONNECTING)
            }
            TransferJobEvent.VerificationRequired -> {
                expect(TransferJobState.CONNECTING)
                next(TransferJobState.AWAITING_VERIFICATION)
            }
            is TransferJobEvent.IdentityVerified -> {
                // Verification may come straight from CONNECTING, or from AWAITING_VERIFICATION.
                expect(TransferJobState.CONNECTING, TransferJobState.AWAITING_VERIFICATION)
                // A peer supplied earlier, such as through outgoing, must match the verified
                // identity.
                check(peer == null || peer == event.identity) { "transfer peer changed" }
                TransferJob(manifest, direction, TransferJobState.AWAITING_ACCEPTANCE, event.identity)
            }
            TransferJobEvent.Accepted -> {
                expect(TransferJobState.AWAITING_ACCEPTANCE)
                next(TransferJobState.TRANSFERRING)
            }
            is TransferJobEvent.Progress -> {
                expect(TransferJobState.TRANSFERRING)
                // Progress must be monotonic: from 500 bytes and 2 items, a report of 400 bytes or
                // 1 item fails.
                val candidate = event.progress
                check(
                    candidate.bytes >= progress.bytes &&
                        candidate.processedItems >= progress.processedItems,
                ) { "transfer progress moved backwards" }
                // A null total means the size is unknown, so only the upper byte bound is skipped.
                manifest.totalBytes?.let { total ->
                    check(candidate.bytes <= total) { "progress exceeds manifest size" }
                }
                check(candidate.processedItems <= manifest.entries.size) {
                    "progress exceeds item count"
                }
                // The current entry may be null, or must name a manifest entry that is not a
                // folder.
                val currentId = candidate.currentEntryId
                check(
                    currentId == null || manifest.entries.any {
                        it.id == currentId && it.kind != TransferContentKind.FOLDER
                    },
                ) { "progress references an unreadable entry" }
                // The state stays TRANSFERRING, and only the progress is replaced.
                TransferJob(manifest, direction, state, peer, candidate)
            }
            TransferJobEvent.VerifyContent -> {
                expect(TransferJobState.TRANSFERRING)
                next(TransferJobState.VERIFYING)
            }
            is TransferJobEvent.Finish -> {
                expect(TransferJobState.VERIFYING)
                // associateBy keeps one result per id, so a smaller map reveals duplicates:
                // results a, a, b give a map of size 2 against 3 results and fail. The key-set
                // comparison then requires exactly one result for each manifest entry.
                val byId = event.results.associateBy { it.entryId }
                check(
                    byId.size == event.results.size &&
                        byId.keys == manifest.entries.map { it.id }.toSet(),
                ) {
                    "results do not match manifest"
                }
                var completedBytes = 0L
                for (entry in manifest.entries) {
                    // getValue cannot miss here, because the check above matched the keys to the
                    // entry ids.
                    val result = byId.getValue(entry.id)
                    // Any result, verified or not, may not exceed a declared size, and a verified
                    // one must equal it; entries with a null size skip both checks.
                    entry.size?.let { expected ->
                        check(result.bytes <= expected) { "result exceeds entry size" }
                    }
                    if (result.status == TransferItemStatus.VERIFIED) {
                        entry.size?.let { expected ->
                            check(result.bytes == expected) { "verified entry size mismatch" }
                        }
                    }
                    if (
                        direction == TransferDirection.RECEIVE &&
                        result.status == TransferItemStatus.VERIFIED
                    ) {
                        // A verified received entry must report where it was saved.
                        check(result.savedPath != null) { "received entry has no final path" }
                    }
                    // The check runs before the addition, so completedBytes never overflows Long.
                    check(result.bytes <= Long.MAX_VALUE - completedBytes) {
                        "result size overflow"
                    }
                    completedBytes += result.bytes
                }
                // The final byte count includes every result, not only verified ones, and the item
                // count equals the number of manifest entries.
                val completedProgress = TransferProgress(
                    bytes = completedBytes,
                    processedItems = byId.size,
                )
                TransferJob(
                    manifest = manifest,
                    direction = direction,
                    state = TransferJobState.COMPLETED,
                    peer = peer,
                    progress = completedProgress,
                    results = event.results.toList(),
                )
            }
            is TransferJobEvent.Reject -> {
                // Rejection is only possible while the job waits for acceptance.
                expect(TransferJobState.AWAITING_ACCEPTANCE)
                TransferJob(manifest, direction, TransferJobState.REJECTED, peer, progress, rejection = event.reason)
            }
            is TransferJobEvent.Pause -> {
                // DRAFT cannot be paused, but PAUSED can, which replaces the stored reason.
                expect(
                    TransferJobState.QUEUED,
                    TransferJobState.CONNECTING,
                    TransferJobState.AWAITING_VERIFICATION,
                    TransferJobState.AWAITING_ACCEPTANCE,
                    TransferJobState.TRANSFERRING,
                    TransferJobState.VERIFYING,
                    TransferJobState.PAUSED,
                )
                TransferJob(manifest, direction, TransferJobState.PAUSED, peer, progress, pauseReason = event.reason)
            }
            is TransferJobEvent.Resume -> {
                expect(TransferJobState.PAUSED)
                // Only pauses caused by the environment may be resumed without the user.
                if (event.automatic) {
                    check(
                        pauseReason in setOf(
                            TransferPauseReason.BACKGROUND,
                            TransferPauseReason.NETWORK,
                        ),
                    ) { "transfer requires manual resume" }
                }
                // Resuming always restarts at CONNECTING, whatever state was paused, and next
                // clears the pause reason.
                next(TransferJobState.CONNECTING)
            }
            is TransferJobEvent.Fail ->
                TransferJob(manifest, direction, TransferJobState.FAILED, peer, progress, failure = event.reason)
            // Like Fail above, Cancel is accepted from every non-terminal state, including DRAFT.
            TransferJobEvent.Cancel -> next(TransferJobState.CANCELLED)
        }
    }

    /**
     * Throws IllegalStateException naming the current state when that state is not among the
     * allowed ones.
     */
    private fun expect(vararg allowed: TransferJobState) {
        check(state in allowed) { "unexpected transfer state: $state" }
    }

    /**
     * Carries over the manifest, direction, peer and progress, and resets pauseReason, rejection,
     * failure and results to their defaults.
     */
    private fun next(state: TransferJobState) = TransferJob(
        manifest = manifest,
        direction = direction,
        state = state,
        peer = peer,
        progress = progress,
    )

    companion object {
        private val terminalStates = setOf(
            TransferJobState.COMPLETED,
            TransferJobState.REJECTED,
            TransferJobState.FAILED,
            TransferJobState.CANCELLED,
        )

        // Starts in DRAFT. The peer may be known in advance; otherwise it is set by
        // IdentityVerified.
        fun outgoing(
            manifest: TransferManifest,
            verifiedPeer: DeviceIdentity? = null,
        ): TransferJob = TransferJob(
            manifest = manifest,
            direction = TransferDirection.SEND,
            state = TransferJobState.DRAFT,
            peer = verifiedPeer,
        )

        // Starts directly at AWAITING_ACCEPTANCE with a required peer, skipping the queue, connect
        // and verification steps.
        fun incoming(
            manifest: TransferManifest,
            verifiedPeer: DeviceIdentity,
        ): TransferJob = TransferJob(
            manifest = manifest,
            direction = TransferDirection.RECEIVE,
            state = TransferJobState.AWAITING_ACCEPTANCE,
            peer = verifiedPeer,
        )

        // Invalid stored data throws IllegalArgumentException through require, or
        // IllegalStateException from the replayed Finish.
        internal fun restore(
            manifest: TransferManifest,
            direction: TransferDirection,
            peer: DeviceIdentity?,
            state: TransferJobState,
            pauseReason: TransferPauseReason?,
            results: List<TransferItemResult>,
            rejection: TransferRejection?,
            failure: TransferFailure?,
        ): TransferJob {
            // A pause reason must be present exactly when the state is PAUSED.
            require((state == TransferJobState.PAUSED) == (pauseReason != null)) {
                "stored pause reason does not match state"
            }
            // A null peer is allowed only for send jobs with no results that are in a state before
            // verification, or are paused, failed or cancelled.
            require(
                peer != null ||
                    direction == TransferDirection.SEND && results.isEmpty() &&
                    state in setOf(
                        TransferJobState.DRAFT, TransferJobState.QUEUED,
                        TransferJobState.CONNECTING, TransferJobState.AWAITING_VERIFICATION,
                        TransferJobState.PAUSED, TransferJobState.FAILED, TransferJobState.CANCELLED,
                    ),
            ) { "unverified job cannot contain transfer results" }
            // Completed jobs are replayed through the finish transition so their results are validated again.
            if (state == TransferJobState.COMPLETED) {
                // The stored rejection and failure are not passed on, and the replay derives
                // progress from the results.
                val verifying = TransferJob(manifest, direction, TransferJobState.VERIFYING, peer)
                return verifying.transition(TransferJobEvent.Finish(results))
            }
            // Jobs that are not completed may hold results for only some entries, but each id must
            // be unique and present in the manifest.
            require(
                results.map { it.entryId }.distinct().size == results.size &&
                    results.all { result -> manifest.entries.any { it.id == result.entryId } },
            ) { "stored results do not match manifest" }
            // Progress is rebuilt from the stored results: results of 100 and 250 bytes give 350
            // bytes and 2 items.
            val progress = TransferProgress(bytes = results.sumOf { it.bytes }, processedItems = results.size)
            return TransferJob(
                manifest = manifest, direction = direction, state = state, peer = peer,
                progress = progress, pauseReason = pauseReason, rejection = rejection,
                failure = failure, results = results,
            )
        }
    }
}
