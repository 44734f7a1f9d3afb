/*
 * Coordinates outgoing and incoming transfers as a list of TransferJob values published through
 * jobs, backed by rows in the store and by in-memory maps of sendable drafts, live runs and row
 * ids. Every state change goes through update, which applies a TransferJobEvent under lock,
 * republishes the list and persists the job when its state changed. Sends start only from next,
 * which takes a free sending slot from TransferAdmission and launches the send on the supervised
 * work scope. Each run calls next again when it ends, so queued sends go one at a time. settle
 * maps failures to pause, fail or cancel, and leaves a user's pause or a terminal state as it is.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.device.DiscoveredDevice
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceConnections
import com.fenlefen.minedrop.session.DeviceIdentityChanged
import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.session.PairingChallenge
import com.fenlefen.minedrop.session.PairingVerificationFailed
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.TransferBinding
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Runs general (protocol v2) transfers as jobs: one at a time through [TransferAdmission], with the
 * job states of [TransferJob], their rows in the store, code comparisons and incoming offers that
 * wait for the user, and pause, resume and cancel from either side.
 */
class DefaultTransferCoordinator(
    scope: CoroutineScope,
    internal val store: Store,
    internal val connections: DeviceConnections,
    private val blobReader: ContentReader,
    destinationPath: () -> String,
    private val transferSinkFor: (TransferManifest, DeviceIdentity, String) -> TransferSink,
    confirmationMs: Long = TransferManifest.CONSENT_TIMEOUT_MS,
) : TransferCoordinator {
    /** A verification code the user compares with the other device; answer with [confirmIdentity]. */
    class Comparison internal constructor(val id: String, val name: String, val code: String) {
        /**
         * compare awaits this answer. confirmIdentity completes it with the user's verdict, and
         * close completes it with false.
         */
        internal val answer = CompletableDeferred<Boolean>()
    }

    /**
     * Everything a queued send needs: its content, where to connect, and the name shown in
     * comparisons.
     */
    private class Candidate(val content: SelectedContent, val target: ConnectionTarget, val name: String)

    /**
     * One live run: its coroutine job and, once opened, its session, which cancel uses to notify
     * the peer.
     */
    private class Running(val job: Job, val session: AtomicReference<SecureSession?>)

    /**
     * Holds the latest failure that was neither a cancellation nor a TransportException; it is set
     * by settle.
     */
    internal val error = MutableStateFlow<Throwable?>(null)
    /**
     * Guards candidates, rowIds and each read-modify-write of published.
     */
    internal val lock = Mutex()
    /**
     * Maps a job id to its store row id. It is filled by ready and by row when a job first finds
     * its row.
     */
    internal val rowIds = mutableMapOf<String, Long>()
    internal val admission = TransferAdmission(destinationPath, confirmationMs, TransferContentKind.entries.toSet(), store.transfers)
    private val published = MutableStateFlow<List<TransferJob>>(emptyList())
    override val jobs: StateFlow<List<TransferJob>> = published.asStateFlow()
    private val pendingComparisons = MutableStateFlow<List<Comparison>>(emptyList())

    /** Code comparisons waiting for the user, oldest first. */
    val comparisons: StateFlow<List<Comparison>> = pendingComparisons.asStateFlow()

    /** The incoming offer waiting for [accept] or [reject]. */
    val incoming: StateFlow<IncomingTransfer?> get() = admission.incoming
    /**
     * Holds the sends that can still be started, keyed by job id. next picks among them by their
     * position in published, not by their order in this map.
     */
    private val candidates = LinkedHashMap<String, Candidate>()
    /**
     * This map is concurrent because runs remove their entries in finally blocks while pause,
     * cancel and close read it from other coroutines.
     */
    private val running = ConcurrentHashMap<String, Running>()
    /**
     * A SupervisorJob that is a child of the caller's job. One failed send does not cancel the
     * other sends, and cancelling the caller's scope also stops this one.
     */
    private val work = CoroutineScope(
        scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]) +
            DefaultTransferCoordinatorExceptionHandlerClosure(CoroutineExceptionHandler, this),
    )

    fun setReceivingEnabled(enabled: Boolean) {
        admission.receivingEnabled = enabled
    }

    /** Restores stored jobs and unsent drafts after a start, then sends what is queued. */
    suspend fun ready() {
        // Interrupted rows are recovered first, so all() returns them in their recovered state.
        store.transfers.recoverInterrupted()
        val rows = store.transfers.all()
        val drafts = store.transfers.drafts()
        lock.withLock {
            // Each restored job records its row id, so later updates persist without a store
            // lookup.
            val restored = rows.map { row -> store.transfers.job(row.id).also { rowIds[it.id] = row.id } }
            drafts.forEach { candidates[it.job.id] = Candidate(it.content, it.target, it.name) }
            // Drafts come first and stored jobs after them; next scans this list from the end.
            published.value = drafts.map { it.job } + restored
        }
        next()
    }

    override suspend fun enqueue(content: SelectedContent, target: DiscoveredDevice) =
        enqueue(content, ConnectionTarget.Nearby(target.serviceId), target.advertisement.name)

    suspend fun enqueue(content: SelectedContent, target: ConnectionTarget, name: String) {
        val job = TransferJob.outgoing(content.manifest).transition(TransferJobEvent.Queue)
        lock.withLock {
            // Saving a draft before publishing lets ready restore the send after a restart, even
            // before it has a peer or a row.
            store.transfers.saveDraft(content, target, name)
            candidates[job.id] = Candidate(content, target, name)
            published.value = listOf(job) + published.value
        }
        next()
    }

    override suspend fun confirmIdentity(transferId: String, matches: Boolean) {
        // An unknown id is ignored, and a second answer has no effect once the deferred is
        // completed.
        pendingComparisons.value.firstOrNull { it.id == transferId }?.answer?.complete(matches)
    }

    override suspend fun accept(transferId: String) {
        // Only the offer currently shown can be accepted; any other id is ignored.
        admission.incoming.value?.takeIf { it.jobId == transferId }?.accept()
    }

    override suspend fun reject(transferId: String) {
        admission.incoming.value?.takeIf { it.jobId == transferId }?.decline(TransferRejection.DECLINED)
    }

    override suspend fun pause(transferId: String) {
        change(transferId, TransferJobEvent.Pause(TransferPauseReason.USER))
        // The run ends as a failure; settle keeps the user's pause.
        running[transferId]?.job?.cancel()
    }

    override suspend fun resume(transferId: String) {
        // checkNotNull throws IllegalStateException for an id that is not in the published list.
        val job = checkNotNull(published.value.firstOrNull { it.id == transferId }) { "unknown transfer" }
        if (job.direction == TransferDirection.SEND) {
            // A send restored after a restart has no candidate yet, so candidate rebuilds one from
            // its stored row and the peer's last address.
            lock.withLock { candidates.getOrPut(transferId) { candidate(job) } }
            change(transferId, TransferJobEvent.Resume())
            next()
            return
        }
        // A receive can only resume by asking the sender, and that request is refused while
        // receiving is disabled.
        if (!admission.receivingEnabled) throw TransferResumeRejected(TransferRejection.RECEIVING_DISABLED)
        // CONNECTING is stored too, which lets the sender's new offer resume without a prompt.
        val waiting = change(transferId, TransferJobEvent.Resume())
        try {
            // coroutineScope waits for the launched resume request, so this call returns or throws
            // only when that request has finished.
            coroutineScope { launch(block = DefaultTransferCoordinatorResumeRequestClosure(this@DefaultTransferCoordinator, waiting)) }
        } catch (failure: Throwable) {
            // On any failure, including cancellation, a job still CONNECTING goes back to a
            // network pause. This runs under NonCancellable so the state is restored even when the
            // caller is cancelled.
            withContext(NonCancellable) {
                update(transferId) { if (it.state == TransferJobState.CONNECTING) it.transition(TransferJobEvent.Pause(TransferPauseReason.NETWORK)) else it }
            }
            throw failure
        }
    }

    override suspend fun cancel(transferId: String) {
        val offer = admission.incoming.value
        // A pending incoming offer is declined rather than cancelled as a job.
        if (offer?.jobId == transferId) {
            offer.decline(TransferRejection.DECLINED)
            return
        }
        // Cancel is applied first, so when the run later fails, settle finds the terminal
        // CANCELLED state and keeps it.
        val job = change(transferId, TransferJobEvent.Cancel)
        lock.withLock { candidates.remove(transferId) }
        val run = running[transferId]
        val session = run?.session?.get()
        // With an open session, the peer is told through a launched notification. A run with no
        // session is cancelled. A receive with no run only has its partial files removed. A send
        // with neither needs nothing more.
        when {
            session != null -> notifyCancellation(session, job.manifest)
            run != null -> run.job.cancel()
            job.direction == TransferDirection.RECEIVE -> removePartials(job)
        }
    }

    /** Stops every running transfer and waits for its journal cleanup; prompts are declined. */
    suspend fun close() {
        // Prompts are answered first, so runs suspended on them can finish.
        admission.incoming.value?.decline(TransferRejection.DECLINED)
        pendingComparisons.value.forEach { it.answer.complete(false) }
        running.values.forEach { it.job.cancel() }
        // Cancelling work stops the sends it launched. Receives run in their callers' coroutines,
        // so they are cancelled above and joined below.
        work.coroutineContext.job.cancelAndJoin()
        running.values.forEach { it.job.join() }
    }

    internal suspend fun compareIncoming(challenge: PairingChallenge, name: String): Boolean =
        compare(Comparison("pair:${challenge.remoteIdentity.staticPublic.toHexString()}", name, challenge.code))

    private suspend fun compare(comparison: Comparison): Boolean {
        // The comparison stays listed while it is awaited and is removed in finally, including
        // when the await is cancelled.
        pendingComparisons.update { it + comparison }
        try {
            return comparison.answer.await()
        } finally {
            pendingComparisons.update { it - comparison }
        }
    }

    /** Receives one v2 connection: a transfer offer or a resume request. */
    internal suspend fun receive(connection: TrustedConnection) {
        // register sets this once the offer is known. A failure before that point is simply
        // rethrown.
        val id = AtomicReference<String?>(null)
        try {
            coroutineScope {
                // The run's job is this coroutineScope's job, so pause and cancel stop only this
                // receive.
                val run = Running(coroutineContext.job, AtomicReference(connection.session))
                val decision = admission.receive(
                    connection,
                    onResume = DefaultTransferCoordinatorReceiveResumeClosure(this@DefaultTransferCoordinator),
                    onRequest = { offer -> register(offer, run, id) },
                    onAccepted = DefaultTransferCoordinatorReceiveAcceptedClosure(id, this@DefaultTransferCoordinator),
                )
                val jobId = id.get()
                // A rejected offer moves the job out of AWAITING_ACCEPTANCE; in any other state,
                // the rejection leaves the job unchanged.
                if (decision is TransferConsent.Rejected && jobId != null) {
                    update(jobId) {
                        if (it.state == TransferJobState.AWAITING_ACCEPTANCE) it.transition(TransferJobEvent.Reject(decision.reason)) else it
                    }
                }
            }
        } catch (failure: Throwable) {
            val jobId = id.get() ?: throw failure
            // A run stopped by pause or cancel ends here while the caller itself goes on.
            if (failure is CancellationException && !currentCoroutineContext().job.isActive) {
                withContext(NonCancellable) { settle(jobId, failure) }
                throw failure
            }
            // Other failures, and the cancellation of this run alone, are settled here and not
            // rethrown.
            settle(jobId, failure)
        } finally {
            // The running entry is removed and the queue advanced on every exit. next runs under
            // NonCancellable because this coroutine may already be cancelled.
            id.get()?.let { running.remove(it) }
            withContext(NonCancellable) { next() }
        }
    }

    /** The old-version receive: it holds the one transfer slot, so new offers are answered busy. */
    internal suspend fun receiveLegacy(session: SecureSession, receive: suspend () -> Unit) {
        // Holding the sending slot keeps next from starting any send meanwhile. With no free slot,
        // or with receiving off, the session is closed without receiving.
        val slot = admission.reserveSending()
        if (slot == null || !admission.receivingEnabled) {
            slot?.close()
            session.close()
            return
        }
        try {
            receive()
        } finally {
            slot.close()
            withContext(NonCancellable) { next() }
        }
    }

    internal suspend fun send(candidate: String, slot: TransferAdmission.SendingSlot) {
        val session = AtomicReference<SecureSession?>(null)
        // The run is registered before the first suspension, so pause and cancel can find it at
        // once.
        running[candidate] = Running(currentCoroutineContext().job, session)
        try {
            // A candidate already removed, for example by cancel, leaves nothing to send.
            val plan = lock.withLock { candidates[candidate] } ?: return
            // A job paused or cancelled while it waited is not sent.
            when (published.value.first { it.id == candidate }.state) {
                TransferJobState.QUEUED -> change(candidate, TransferJobEvent.Connect)
                TransferJobState.CONNECTING -> Unit
                else -> return
            }
            // A stored peer matching the target's identity hint skips pairing. Otherwise the job
            // is marked as needing verification, and pairing waits for the user's comparison under
            // the job id.
            val peer = trustedPeer(plan.target) ?: connections.pair(plan.target) { challenge ->
                change(candidate, TransferJobEvent.VerificationRequired)
                compare(Comparison(candidate, plan.name, challenge.code))
            }
            session.set(connections.open(peer, plan.target))
            // The store row is created once the peer is known. From then on, row finds it and
            // persist writes to it instead of to the draft.
            store.transfers.begin(plan.content.manifest, DeviceIdentity(peer.static_public), TransferDirection.SEND, sources = plan.content.sources)
            change(candidate, TransferJobEvent.IdentityVerified(DeviceIdentity(peer.static_public)))
            val source = TransferSource(plan.content, blobReader)
            // Sources are checked before the offer, so a missing or changed source fails the job
            // without asking the peer.
            val unavailable = source.preflight()
            if (unavailable.isNotEmpty()) throw ContentPreflightFailed(unavailable)
            // The block runs only for an approved offer: it marks the job accepted, sends the
            // content, and finishes the job with the report.
            val decision = admission.send(session.get()!!, plan.content.manifest, slot) { approved ->
                change(candidate, TransferJobEvent.Accepted)
                val report = TransferSender.send(approved, source, store, DefaultTransferCoordinatorSendProgressClosure(this, candidate))
                finish(candidate, report)
            }
            if (decision is TransferConsent.Rejected) change(candidate, TransferJobEvent.Reject(decision.reason))
        } catch (failure: Throwable) {
            // Every failure is settled, but only a cancellation is rethrown; other failures end
            // here.
            withContext(NonCancellable) { settle(candidate, failure) }
            if (failure is CancellationException) throw failure
        } finally {
            running.remove(candidate)
            // The session, the slot and the next send are handled under NonCancellable, because a
            // paused or cancelled run arrives here already cancelled.
            withContext(NonCancellable) {
                session.get()?.close()
                slot.close()
                next()
            }
        }
    }

    internal suspend fun change(jobId: String, event: TransferJobEvent): TransferJob = update(jobId) { it.transition(event) }

    internal fun createSink(manifest: TransferManifest, sender: DeviceIdentity, destination: String): TransferSink =
        transferSinkFor(manifest, sender, destination)

    internal suspend fun finish(jobId: String, report: TransferReport) {
        // The job passes through verification and then finishes with the report's items. Dropping
        // the candidate keeps next from sending it again.
        change(jobId, TransferJobEvent.VerifyContent)
        change(jobId, TransferJobEvent.Finish(report.items))
        lock.withLock { candidates.remove(jobId) }
    }

    internal suspend fun progress(key: String, progress: TransferProgress) {
        // Progress applies only while TRANSFERRING, so late reports after a pause or a finish are
        // ignored.
        update(key) { if (it.state == TransferJobState.TRANSFERRING) it.transition(TransferJobEvent.Progress(progress)) else it }
    }

    /** The sender's answer to a receiver that asks to resume; null lets it resume. */
    internal suspend fun resumeRequested(identity: DeviceIdentity, binding: TransferBinding): TransferRejection? {
        // The sender's job is matched by peer and by the TransferBinding of its manifest, not by
        // job id.
        val job = published.value.firstOrNull {
            it.direction == TransferDirection.SEND && it.peer == identity && TransferBinding.of(it.manifest) == binding
        } ?: return TransferRejection.DECLINED
        val peer = store.peerByKey(identity.staticPublic) ?: return TransferRejection.DECLINED
        val row = lock.withLock { row(job) }?.let { store.transfers[it] }
        // The row's approval_epoch must equal the peer's current trust_epoch, so a job approved
        // under an earlier epoch is declined.
        if (job.terminal || row == null || row.approval_epoch != peer.trust_epoch) return TransferRejection.DECLINED
        // A job that is not paused, for example one still sending, answers BUSY.
        if (job.state != TransferJobState.PAUSED) return TransferRejection.BUSY
        // A pause by the user or by a restart is lifted on the sender only.
        if (job.pauseReason == TransferPauseReason.USER || job.pauseReason == TransferPauseReason.PROCESS_RESTART) {
            return TransferRejection.DECLINED
        }
        // The resume needs the sending slot to be free; otherwise the answer is BUSY.
        if (admission.busy) return TransferRejection.BUSY
        lock.withLock { candidates.getOrPut(job.id) { candidate(job) } }
        change(job.id, TransferJobEvent.Resume(automatic = true))
        next()
        return null
    }

    /** Asks the sender to send a paused receive again; ends when the job has left CONNECTING. */
    internal suspend fun requestResume(job: TransferJob) {
        try {
            // If the request has not finished within confirmationMs, the timeout becomes
            // TransferResumeRejected(TIMED_OUT).
            withTimeout(admission.confirmationMs) { DefaultTransferCoordinatorRequestResumeClosure(job, this@DefaultTransferCoordinator)(this) }
        } catch (timeout: TimeoutCancellationException) {
            throw TransferResumeRejected(TransferRejection.TIMED_OUT)
        }
    }

    private suspend fun next() {
        // No new sends start once the work scope is cancelled, as happens in close.
        if (!work.coroutineContext.job.isActive) return
        lock.withLock {
            // lastOrNull finds the oldest eligible job, because enqueue puts new jobs at the front
            // of published. Jobs already in running are skipped.
            val waiting = published.value.lastOrNull {
                it.id in candidates && !running.containsKey(it.id) &&
                    (it.state == TransferJobState.QUEUED || it.state == TransferJobState.CONNECTING)
            } ?: return
            // Without a free slot nothing starts; the run holding the slot calls next again when
            // it ends.
            val slot = admission.reserveSending() ?: return
            work.launch(block = DefaultTransferCoordinatorNextClosure(this, waiting.id, slot))
        }
    }

    private fun notifyCancellation(session: SecureSession, manifest: TransferManifest) {
        // The notification is launched on work, so cancel returns without waiting for the peer.
        work.launch(block = DefaultTransferCoordinatorNotifyCancellationClosure(session, manifest, this))
    }

    private suspend fun register(offer: IncomingTransfer, run: Running, id: AtomicReference<String?>) {
        lock.withLock {
            val existing = published.value.firstOrNull { it.id == offer.jobId }
            // A terminal job other than COMPLETED is replaced by a fresh incoming job. An
            // unfinished or COMPLETED job is reused.
            var job = existing?.takeUnless { it.terminal && it.state != TransferJobState.COMPLETED }
                ?: TransferJob.incoming(offer.manifest, offer.sender)
            // A transfer that stopped on this side resumes through the sender's new offer.
            if (job.state == TransferJobState.TRANSFERRING || job.state == TransferJobState.VERIFYING) {
                // The three checks run in this order, so a stopped job can pass Pause, then
                // Resume, then IdentityVerified within one call.
                job = job.transition(TransferJobEvent.Pause(TransferPauseReason.NETWORK))
            }
            if (job.state == TransferJobState.PAUSED) job = job.transition(TransferJobEvent.Resume())
            if (job.state == TransferJobState.CONNECTING) job = job.transition(TransferJobEvent.IdentityVerified(offer.sender))
            // Only a reused job is persisted here; a new one has no row until the receive is
            // prepared.
            if (existing != null) persist(job)
            publish(job)
            // The run is registered under the job id, so pause and cancel reach this receive.
            running[job.id] = run
            id.set(job.id)
        }
    }

    /** Ends a run that failed: a pause or cancel by the user stands, anything else maps to an event. */
    private suspend fun settle(jobId: String, failure: Throwable) {
        val cancelled = AtomicReference(false)
        // always = true makes update apply settle's transition and persist, even for a terminal
        // job.
        val job = update(jobId, always = true) { current ->
            when {
                // A terminal job or a user pause is kept as it is. CANCELLED is noted so that a
                // receive's partial files are removed below.
                current.terminal || (current.state == TransferJobState.PAUSED && current.pauseReason == TransferPauseReason.USER) -> {
                    cancelled.set(current.state == TransferJobState.CANCELLED)
                    current
                }
                // A cancellation with no user action behind it, such as one from close, leaves the
                // state unchanged.
                failure is CancellationException -> current
                else -> current.transition(failureEvent(failure))
            }
        }
        // Network failures and cancellations are not reported through error; the job state already
        // reflects them.
        if (failure !is CancellationException && failure !is TransportException) error.value = failure
        if (cancelled.get() && job.direction == TransferDirection.RECEIVE) removePartials(job)
    }

    /**
     * when takes the first matching branch. For example, a TransportException pauses the job with
     * NETWORK so it can resume, while an identity failure fails the job for good.
     */
    private fun failureEvent(failure: Throwable): TransferJobEvent = when (failure) {
        is TransferCancelled -> TransferJobEvent.Cancel
        is PairingVerificationFailed, is DeviceIdentityChanged -> TransferJobEvent.Fail(TransferFailure.IDENTITY_MISMATCH)
        is DeviceUpdateRequired, is ProtocolViolation, is RemoteTransferError -> TransferJobEvent.Fail(TransferFailure.PROTOCOL_ERROR)
        is TransportException -> TransferJobEvent.Pause(TransferPauseReason.NETWORK)
        is ContentPreflightFailed -> TransferJobEvent.Fail(accessFailure(failure.unavailable.first().reason))
        is ContentAccessException -> TransferJobEvent.Fail(accessFailure(failure.reason))
        is TransferStorageException -> TransferJobEvent.Fail(failure.reason)
        else -> TransferJobEvent.Fail(TransferFailure.IO_ERROR)
    }

    private fun accessFailure(reason: ContentAccessFailure): TransferFailure = when (reason) {
        ContentAccessFailure.SOURCE_CHANGED -> TransferFailure.SOURCE_CHANGED
        // Revoked access and unavailable content both fail as ACCESS_REVOKED.
        ContentAccessFailure.ACCESS_REVOKED, ContentAccessFailure.UNAVAILABLE -> TransferFailure.ACCESS_REVOKED
        ContentAccessFailure.IO_ERROR -> TransferFailure.IO_ERROR
    }

    /** Deletes the partial files of a receive and marks its row cancelled. */
    private suspend fun removePartials(job: TransferJob) {
        // Nothing is removed when the job has no row or its row has no destination root.
        val row = lock.withLock { row(job) }?.let { store.transfers[it] } ?: return
        // checkNotNull throws IllegalStateException if the job has no peer.
        createSink(job.manifest, checkNotNull(job.peer), row.destination_root ?: return).cancel()
    }

    /** Applies [transition] to the job under the lock, publishes it and stores its state. */
    private suspend fun update(jobId: String, always: Boolean = false, transition: (TransferJob) -> TransferJob): TransferJob =
        lock.withLock {
            val current = checkNotNull(published.value.firstOrNull { it.id == jobId }) { "unknown transfer $jobId" }
            // Terminal jobs are final: late events from a stopped run leave them as they are.
            val next = if (current.terminal && !always) current else transition(current)
            // Storage is written only when the state or pause reason changes, so progress updates
            // change only the published list.
            if (always || next.state != current.state || next.pauseReason != current.pauseReason) persist(next)
            publish(next)
            next
        }

    private fun publish(job: TransferJob) {
        val jobs = published.value
        // A known job is replaced in place, and a new one goes to the front.
        published.value = if (jobs.any { it.id == job.id }) jobs.map { if (it.id == job.id) job else it } else listOf(job) + jobs
    }

    private fun persist(job: TransferJob) {
        val row = row(job)
        when {
            // A job with a row stores its state, pause reason, rejection and failure. A send
            // without a peer updates its draft. Any other job has nothing to write yet.
            row != null -> store.transfers.state(row, job.state, job.pauseReason, job.rejection, job.failure)
            job.direction == TransferDirection.SEND && job.peer == null -> store.transfers.draftState(job)
        }
    }

    /** The job's row; sends get theirs once their peer is known, receives once prepared. */
    private fun row(job: TransferJob): Long? = rowIds[job.id] ?: job.peer
        ?.let { store.transfers.find(it, job.direction, job.transferId)?.id }
        ?.also { rowIds[job.id] = it }

    /** What a stored send needs to go again: its sources and the peer's last address. */
    private fun candidate(job: TransferJob): Candidate {
        // Throws IllegalStateException when the send has no stored row, and TrustRevoked when its
        // peer is no longer in the store.
        val row = checkNotNull(row(job)) { "transfer has no stored content" }
        val peer: Peer = store.peerByKey(checkNotNull(job.peer).staticPublic) ?: throw TrustRevoked()
        val hint = DiscoveryTxt.identityHint(DeviceIdentity(peer.static_public))
        val host = peer.last_host
        val port = peer.last_port
        // With both a last host and a last port, the send targets that address and carries the
        // peer's hint. Without both, it falls back to discovery by 'mdns:' plus the hint.
        val target = if (host != null && port != null) {
            ConnectionTarget.Direct(DeviceEndpoint(host, port.toInt()), peer.name, hint)
        } else {
            ConnectionTarget.Nearby("mdns:$hint")
        }
        return Candidate(SelectedContent(store.transfers.manifest(row), store.transfers.sources(row)), target, peer.name)
    }

    private fun trustedPeer(target: ConnectionTarget): Peer? {
        // Legacy QR targets and direct targets without a hint match no stored peer, so send pairs
        // with them.
        val hint = when (target) {
            is ConnectionTarget.Nearby -> target.serviceId.removePrefix("mdns:")
            is ConnectionTarget.Direct -> target.identityHint
            is ConnectionTarget.LegacyQr -> null
        } ?: return null
        // The hint of each stored peer is computed and compared, and the first match wins.
        return store.peers().firstOrNull { DiscoveryTxt.identityHint(DeviceIdentity(it.static_public)) == hint }
    }
}
