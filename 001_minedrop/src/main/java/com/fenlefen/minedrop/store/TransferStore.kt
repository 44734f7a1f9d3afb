/*
 * Stores transfer jobs, unpaired send drafts, per-entry results, chunk checkpoints and imported
 * legacy history through the queries of MineDropDb, and answers resume questions about incoming
 * transfers as a TransferResumePolicy. A send starts as a draft written by saveDraft; begin later
 * creates the job row and its entry rows, checks that digest and sources still match the draft,
 * and deletes the draft in the same transaction. While a transfer runs, callers reserve a
 * directory and per-entry paths, record chunk checkpoints, staged digests and item results, and
 * job rebuilds a TransferJob from those rows. Every timestamp written comes from the injected
 * clock.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.transfer.ApprovedTransfer
import com.fenlefen.minedrop.transfer.ContentReference
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferFailure
import com.fenlefen.minedrop.transfer.TransferItemResult
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.transfer.TransferJob
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.TransferManifest
import com.fenlefen.minedrop.transfer.TransferPauseReason
import com.fenlefen.minedrop.transfer.TransferRejection
import com.fenlefen.minedrop.transfer.TransferResumePolicy
import com.fenlefen.minedrop.transfer.TransferStats
import com.fenlefen.minedrop.wire.MsgCodec
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferRequest

class TransferStore(private val database: MineDropDb, private val clock: () -> Long) :
    TransferResumePolicy {
    private val queries = database.mineDropQueries

    /**
     * Runs in one transaction and returns the job row read back after insertion. A repeat call for
     * the same remote, direction and id passes only when the stored digest and destination match,
     * the sources match for a send, and the job is not terminal.
     */
    fun begin(
        manifest: TransferManifest,
        remote: DeviceIdentity,
        direction: TransferDirection,
        destination: String? = null,
        sources: Map<String, ContentReference> = emptyMap(),
    ): Transfer_job = database.transactionWithResult {
        // For a send, the source keys must equal the ids of the non-folder entries: entries a
        // (file), b (folder) and c (file) need exactly {a, c}. A receive must carry no sources.
        require(
            if (direction == TransferDirection.SEND) {
                sources.keys == manifest.entries
                    .filter { it.kind != TransferContentKind.FOLDER }.map { it.id }.toSet()
            } else {
                sources.isEmpty()
            }
        ) {
            "stored sources do not match transfer direction"
        }
        // Only a peer already stored under this static key may get a job; its stored name is
        // copied into the job row.
        val peer = checkNotNull(queries.peerByKey(remote.staticPublic).executeAsOneOrNull()) {
            "transfer peer is not trusted"
        }
        val binding = TransferBinding.of(manifest)
        // Jobs are keyed by remote key, direction and transfer id, so the same id may exist once
        // per direction and peer.
        val existing = find(remote, direction, manifest.transferId)
        check(existing == null || (existing.manifest_digest == binding.manifestDigest &&
            existing.destination_root == destination)) {
            "transfer id is already bound to different content or destination"
        }
        // The comparison uses the sources saved in the existing job's entry rows.
        check(existing == null || direction != TransferDirection.SEND || sources(existing.id) == sources) {
            "transfer sources changed after selection"
        }
        check(existing == null || existing.state !in setOf("CANCELLED", "REJECTED", "FAILED")) {
            "terminal transfer requires a new id"
        }
        if (direction == TransferDirection.SEND) {
            // A pending draft under this id must hold the same digest and sources; unlike the job
            // check, a REJECTED draft is not refused here.
            queries.transferDraft(manifest.transferId).executeAsOneOrNull()?.let { draft ->
                check(draft.manifest_digest == binding.manifestDigest &&
                    draftSources(manifest.transferId) == sources) {
                    "draft content changed before pairing"
                }
                check(draft.state !in setOf("CANCELLED", "FAILED")) {
                    "terminal draft requires a new id"
                }
            }
        }
        // The manifest is kept encoded as a TransferRequest, which manifest(id) and drafts()
        // decode again.
        queries.insertTransfer(
            manifest.transferId,
            remote.staticPublic,
            peer.name,
            direction.name,
            MsgCodec.encode(TransferRequest(manifest)),
            binding.manifestDigest,
            destination,
            clock(),
            clock(),
        )
        // The row is looked up again to obtain its generated id for the entry rows.
        val job = checkNotNull(find(remote, direction, manifest.transferId))
        // Folders get entry rows too; their source token and version stay null, as they do for
        // every received entry.
        manifest.entries.forEach { entry ->
            val source = sources[entry.id]
            queries.insertTransferEntry(
                job.id,
                entry.id,
                entry.relativePath,
                entry.kind.name,
                entry.size,
                source?.token,
                source?.version,
            )
        }
        // Once paired, the draft is gone and saveDraft refuses the id, because outgoingTransfer
        // now finds the job.
        if (direction == TransferDirection.SEND) queries.deleteTransferDraft(manifest.transferId)
        job
    }

    /**
     * Nearby targets are stored by service id and direct targets by their qr() text, which
     * drafts() maps back into a ConnectionTarget.
     */
    fun saveDraft(content: SelectedContent, target: ConnectionTarget, name: String) =
        database.transaction {
            require(content.readyToSend && name.isNotBlank()) { "draft is not ready" }
            val address = when (target) {
                is ConnectionTarget.Nearby -> target.serviceId
                is ConnectionTarget.Direct -> target.qr()
                is ConnectionTarget.LegacyQr -> error("legacy targets cannot send general content")
            }
            val manifest = content.manifest
            val binding = TransferBinding.of(manifest)
            val existing = queries.transferDraft(manifest.transferId).executeAsOneOrNull()
            // Saving the same draft again is allowed only with identical digest, target address
            // and sources.
            check(existing == null || (existing.manifest_digest == binding.manifestDigest &&
                existing.target == address && draftSources(manifest.transferId) == content.sources)) {
                "draft is already bound to different content or target"
            }
            // A draft cannot be rewritten after begin has turned it into an outgoing job.
            check(queries.outgoingTransfer(manifest.transferId).executeAsOneOrNull() == null) {
                "draft was already paired"
            }
            queries.insertTransferDraft(
                manifest.transferId,
                address,
                name,
                MsgCodec.encode(TransferRequest(manifest)),
                binding.manifestDigest,
                clock(),
                clock(),
            )
            // Each selected source is stored per entry id, which draftSources later reads back as
            // a map.
            content.sources.forEach { (entry, source) ->
                queries.insertTransferDraftSource(manifest.transferId, entry, source.token, source.version)
            }
        }

    /**
     * Returns null when no draft exists under this id.
     */
    fun draftName(transferId: String): String? = queries.transferDraft(transferId)
        .executeAsOneOrNull()?.remote_name

    private fun draftSources(transferId: String): Map<String, ContentReference> =
        queries.transferDraftSources(transferId).executeAsList()
            .associate { it.entry_id to ContentReference(it.source_token, it.source_version) }

    /**
     * Each stored manifest is decoded and checked against its own row's id and digest before use;
     * a mismatch throws and aborts the whole listing.
     */
    fun drafts(): List<TransferDraft> = queries.allTransferDrafts().executeAsList().map { row ->
        val manifest = (MsgCodec.decode(row.manifest) as TransferRequest).toManifest()
        check(manifest.transferId == row.transfer_id &&
            TransferBinding.of(manifest).manifestDigest == row.manifest_digest) {
            "stored draft manifest changed"
        }
        // Drafts are restored with no peer, no results and no rejection, which is the shape
        // draftState requires.
        TransferDraft(
            TransferJob.restore(
                manifest,
                TransferDirection.SEND,
                null,
                TransferJobState.valueOf(row.state),
                row.pause_reason?.let(TransferPauseReason::valueOf),
                emptyList<TransferItemResult>(),
                null,
                row.failure?.let(TransferFailure::valueOf),
            ),
            SelectedContent(manifest, draftSources(row.transfer_id)),
            if (row.target.startsWith("mdns:")) ConnectionTarget.Nearby(row.target)
            else ConnectionTarget.parse(row.target),
            row.remote_name,
        )
    }

    /**
     * Writes the state of an unpaired send job to its draft row; any job with a peer is refused.
     */
    fun draftState(job: TransferJob) {
        require(job.direction == TransferDirection.SEND && job.peer == null) {
            "only unpaired drafts have draft state"
        }
        queries.updateTransferDraftState(
            job.state.name,
            job.pauseReason?.name,
            job.failure?.name,
            clock(),
            job.transferId,
        )
    }

    /**
     * Returns null when no job exists for this remote key, direction and transfer id.
     */
    fun find(remote: DeviceIdentity, direction: TransferDirection, transferId: String): Transfer_job? =
        queries.transferByKey(remote.staticPublic, direction.name, transferId).executeAsOneOrNull()

    /**
     * executeAsOne fails when no row has this id, so callers get an exception rather than null.
     */
    operator fun get(id: Long): Transfer_job = queries.transferById(id).executeAsOne()

    fun all(): List<Transfer_job> = queries.allTransfers().executeAsList()

    fun manifest(id: Long): TransferManifest =
        (MsgCodec.decode(get(id).manifest) as TransferRequest).toManifest()

    fun entries(id: Long): List<Transfer_entry> = queries.transferEntries(id).executeAsList()

    fun entry(id: Long, entryId: String): Transfer_entry =
        queries.transferEntry(id, entryId).executeAsOne()

    /**
     * Only entries with a stored token appear, so folders and received entries are left out.
     */
    fun sources(id: Long): Map<String, ContentReference> = entries(id).mapNotNull { row ->
        row.source_token?.let { row.entry_id to ContentReference(it, row.source_version) }
    }.toMap()

    /**
     * Validates the path, stores it and returns the value read back from the row within one
     * transaction.
     */
    fun directory(id: Long, relativePath: String): String = database.transactionWithResult {
        relativePath.requireRelativePath()
        queries.setTransferDirectory(relativePath, id)
        checkNotNull(get(id).directory)
    }

    /**
     * Same pattern as directory, but per entry; the first entry lookup makes an unknown entry id
     * fail before any write.
     */
    fun path(id: Long, entryId: String, relativePath: String): String =
        database.transactionWithResult {
            relativePath.requireRelativePath()
            entry(id, entryId) // fails if the entry does not exist
            queries.setTransferPath(relativePath, id, entryId)
            checkNotNull(entry(id, entryId).saved_path)
        }

    /**
     * A pause reason is required exactly when the state is PAUSED: PAUSED with no reason and
     * TRANSFERRING with a reason both fail. Rejection and failure are written as given, without
     * cross-checks.
     */
    fun state(
        id: Long,
        state: TransferJobState,
        pauseReason: TransferPauseReason? = null,
        rejection: TransferRejection? = null,
        failure: TransferFailure? = null,
    ) {
        require((state == TransferJobState.PAUSED) == (pauseReason != null)) {
            "pause reason does not match state"
        }
        queries.updateTransferState(
            state.name,
            pauseReason?.name,
            rejection?.name,
            failure?.name,
            clock(),
            id,
        )
    }

    /**
     * Combines the job row, its decoded manifest and the stored item results into a restored
     * TransferJob.
     */
    fun job(id: Long): TransferJob {
        val row = get(id)
        val manifest = manifest(id)
        return TransferJob.restore(
            manifest,
            TransferDirection.valueOf(row.direction),
            DeviceIdentity(row.remote_key),
            TransferJobState.valueOf(row.state),
            row.pause_reason?.let(TransferPauseReason::valueOf),
            results(id),
            row.rejection?.let(TransferRejection::valueOf),
            row.failure?.let(TransferFailure::valueOf),
        )
    }

    /**
     * Both recovery queries run in one transaction, so jobs and drafts are recovered together or
     * not at all.
     */
    fun recoverInterrupted() = database.transaction {
        queries.recoverTransfers(clock())
        queries.recoverTransferDrafts(clock())
    }

    /**
     * Direction and remote key of the row must match the approval before its trust epoch is
     * written. canResume later compares that epoch with the peer's current one.
     */
    fun approve(id: Long, approved: ApprovedTransfer) = database.transaction {
        val row = get(id)
        check(row.direction == approved.direction.name &&
            DeviceIdentity(row.remote_key) == approved.remoteIdentity) {
            "approval does not match transfer job"
        }
        // Validated both before and after recording the approval, inside the same transaction.
        approved.validate(approved.remoteIdentity, manifest(id))
        queries.approveTransfer(approved.trustEpoch, id)
        approved.validate(approved.remoteIdentity, manifest(id))
    }

    /**
     * Resuming needs a trusted sender, a matching receive job with the same digest, an approval
     * epoch equal to the peer's trust epoch, a pause reason other than USER or PROCESS_RESTART,
     * and a live or completed state. Re-trusting a peer with a new epoch therefore blocks resuming
     * older jobs.
     */
    override fun canResume(sender: DeviceIdentity, manifest: TransferManifest): Boolean {
        val peer = queries.peerByKey(sender.staticPublic).executeAsOneOrNull() ?: return false
        val job = find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return false
        return job.manifest_digest == TransferBinding.of(manifest).manifestDigest &&
            job.approval_epoch == peer.trust_epoch &&
            job.pause_reason !in setOf("USER", "PROCESS_RESTART") &&
            job.state in setOf("PAUSED", "CONNECTING", "TRANSFERRING", "VERIFYING", "COMPLETED")
    }

    /**
     * The saved destination is returned only when the offered manifest has the stored digest;
     * otherwise, or with no job, null.
     */
    override fun destination(sender: DeviceIdentity, manifest: TransferManifest): String? {
        val job = find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return null
        return job.destination_root.takeIf {
            job.manifest_digest == TransferBinding.of(manifest).manifestDigest
        }
    }

    /**
     * No job gives null. A changed digest or a terminal state gives DECLINED; a pause by the user
     * or by process restart gives BUSY; any other state gives null.
     */
    override fun rejection(sender: DeviceIdentity, manifest: TransferManifest): TransferRejection? {
        val job = find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return null
        if (job.manifest_digest != TransferBinding.of(manifest).manifestDigest ||
            job.state in setOf("CANCELLED", "FAILED", "REJECTED")) {
            return TransferRejection.DECLINED
        }
        if (job.state == "PAUSED" && job.pause_reason in setOf("USER", "PROCESS_RESTART")) {
            return TransferRejection.BUSY
        }
        return null
    }

    /**
     * Checkpoint digests are stored as bytes and returned as hex strings; index and size are
     * narrowed back to Int.
     */
    fun chunks(id: Long, entryId: String): List<TransferChunkCheckpoint> =
        queries.transferChunks(id, entryId).executeAsList().map {
            TransferChunkCheckpoint(it.idx.toInt(), it.size.toInt(), it.digest.toHexString())
        }

    /**
     * hexToByteArray throws on a digest that is not valid hex, so nothing is written in that case.
     */
    fun chunk(id: Long, entryId: String, checkpoint: TransferChunkCheckpoint) =
        queries.putTransferChunk(
            id,
            entryId,
            checkpoint.index.toLong(),
            checkpoint.size.toLong(),
            checkpoint.digest.hexToByteArray(),
        )

    fun removeChunk(id: Long, entryId: String, index: Int) =
        queries.removeTransferChunk(id, entryId, index.toLong())

    fun clearChunks(id: Long, entryId: String) = queries.removeTransferChunks(id, entryId)

    /**
     * clearPath is passed to the reset query, which decides whether the reserved saved path is
     * dropped as well.
     */
    fun reset(id: Long, entryId: String, clearPath: Boolean = false) =
        queries.resetTransferEntry(clearPath, id, entryId)

    /**
     * Bytes must be non-negative and the digest exactly 32 bytes long.
     */
    fun stageDigest(id: Long, entryId: String, bytes: Long, digest: ByteArray) {
        require(bytes >= 0 && digest.size == 32) {
            "invalid staged digest"
        }
        queries.stageTransferDigest(digest, bytes, id, entryId)
    }

    /**
     * RETRYABLE results are never stored, and bytes may not exceed the declared size. With
     * declared size 1000, a VERIFIED result of 999 bytes fails, while a FAILED result of 999 bytes
     * is accepted.
     */
    fun result(id: Long, result: TransferItemResult, digest: ByteArray? = null) {
        val row = entry(id, result.entryId)
        val declaredSize = row.size
        require((result.status != TransferItemStatus.RETRYABLE) &&
            (declaredSize == null || result.bytes <= declaredSize)) {
            "invalid stored result"
        }
        if (result.status == TransferItemStatus.VERIFIED) {
            require(result.savedPath != null && (declaredSize == null || result.bytes == declaredSize)) {
                "invalid verified result"
            }
            // The saved path must be the one already reserved for this entry.
            require(result.savedPath == row.saved_path) { "result path was not reserved" }
            require(digest == null || digest.size == 32) {
                "invalid result digest"
            }
        }
        queries.setTransferResult(
            result.status.name,
            result.bytes,
            result.failure?.name,
            digest,
            id,
            result.entryId,
        )
    }

    /**
     * PENDING entries produce no result, and a saved path is exposed only for VERIFIED entries.
     */
    fun results(id: Long): List<TransferItemResult> = entries(id)
        .filter { it.state != "PENDING" }
        .map {
            TransferItemResult(
                it.entry_id,
                TransferItemStatus.valueOf(it.state),
                it.bytes,
                it.saved_path.takeIf { _ -> it.state == TransferItemStatus.VERIFIED.name },
                it.failure?.let(TransferFailure::valueOf),
            )
        }

    /**
     * Writes a single legacy history row after checking that the id, peer name, finish time and
     * every counter are non-negative or non-blank.
     */
    fun importLegacy(
        sourceId: String,
        direction: TransferDirection,
        peerName: String,
        finishedAt: Long,
        stats: TransferStats,
        completed: Boolean = true,
    ) {
        require(sourceId.isNotBlank() && peerName.isNotBlank() && finishedAt >= 0) {
            "invalid legacy transfer"
        }
        require(stats.sent >= 0 && stats.skipped >= 0 && stats.failed >= 0 && stats.bytes >= 0) {
            "invalid legacy transfer statistics"
        }
        queries.importLegacyTransfer(
            sourceId,
            direction.name,
            peerName,
            finishedAt,
            stats.sent.toLong(),
            stats.skipped.toLong(),
            stats.failed.toLong(),
            stats.bytes,
            if (completed) 1L else 0L,
        )
    }

    /**
     * Imports all records in one transaction, so one invalid record rolls back the whole batch.
     */
    fun importLegacyRecords(namespace: String, records: List<LegacyTransferRecord>) =
        database.transaction {
            require(namespace.isNotBlank()) { "legacy history namespace is empty" }
            val occurrences = mutableMapOf<String, Int>()
            // Each field is prefixed by its UTF-8 byte length and a colon, so "RECEIVE" becomes
            // "7:RECEIVE" and values cannot shift across field boundaries.
            records.forEach { record ->
                val canonical = listOf(
                    record.direction.name,
                    record.peerName,
                    record.finishedAt.toString(),
                    record.stats.sent.toString(),
                    record.stats.skipped.toString(),
                    record.stats.failed.toString(),
                    record.stats.bytes.toString(),
                    record.completed.toString(),
                ).joinToString(separator = "") { "${it.encodeToByteArray().size}:$it" }
                val fingerprint = Blake2b.hash256(canonical.encodeToByteArray()).toHexString()
                // Identical records in one list get increasing occurrences: two equal records
                // become fingerprint:0 and fingerprint:1. Importing the same list again yields the
                // same ids.
                val occurrence = occurrences[fingerprint] ?: 0
                occurrences[fingerprint] = occurrence + 1
                // A blank peer name is replaced only after fingerprinting, so the fingerprint
                // still uses the original empty name.
                importLegacy(
                    "$namespace:$fingerprint:$occurrence",
                    record.direction,
                    record.peerName.ifBlank { "İsimsiz cihaz" },
                    record.finishedAt,
                    record.stats,
                    record.completed,
                )
            }
        }

    fun legacy(): List<Transfer_legacy> = queries.legacyTransfers().executeAsList()

    /**
     * Rejects blank paths, backslashes, empty, "." or ".." segments, and a drive prefix. So
     * "photos/a.jpg" passes, while "/a", "a//b", "a/../b" and "C:x" fail.
     */
    private fun String.requireRelativePath() = require(
        isNotBlank() && !contains('\\') && split('/').all { it.isNotEmpty() && it != "." && it != ".." } &&
            !(length >= 2 && this[0].isLetter() && this[1] == ':')
    ) { "invalid saved path" }
}
