package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.DeviceUnavailable
import com.fenlefen.minedrop.session.TrustRevoked
import com.fenlefen.minedrop.wire.TransferBinding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

/**
 * Sends a resume request for [job] on the dialing side: connects to the
 * recorded peer, asks admission to resume this job's manifest and then
 * waits for the first job list in which the job has left CONNECTING.
 */
internal class DefaultTransferCoordinatorRequestResumeClosure(
    private val job: TransferJob,
    private val coordinator: DefaultTransferCoordinator
) : suspend (CoroutineScope) -> List<TransferJob> {
    override suspend operator fun invoke(scope: CoroutineScope): List<TransferJob> {
        // A job without a recorded peer cannot be resumed and throws before any lookup or
        // connection.
        val identity = job.peer
            ?: throw IllegalStateException("Required value was null.")
        // An unknown static key is treated as revoked trust rather than as an unavailable device.
        val peer =
            coordinator.store.peerByKey(identity.staticPublic) ?: throw TrustRevoked()
        // The row id map is read under the coordinator lock; the stored row is then fetched
        // outside it.
        val rowId = coordinator.lock.withLock { coordinator.rowIds[job.id] }
        // A job with no row id, or a row id with no stored row, is rejected below as declined.
        val linked = rowId?.let { coordinator.store.transfers.get(it) }
        // Only a row approved under the peer's current trust epoch may be resumed.
        if (linked?.approval_epoch == null || linked.approval_epoch != peer.trust_epoch) {
            throw TransferResumeRejected(TransferRejection.DECLINED)
        }
        // The first attempt targets the advertised identity hint, so a peer whose address changed
        // can still be found.
        val target = ConnectionTarget.Nearby(
            "mdns:${DiscoveryTxt.identityHint(identity)}"
        )
        // Reconnect by advertisement id first; fall back to the recorded
        // endpoint, rethrowing the original failure when none is stored.
        val session = try {
            // Only DeviceUnavailable triggers the direct fallback; any other connection failure
            // propagates unchanged.
            coordinator.connections.open(peer, target)
        } catch (failure: DeviceUnavailable) {
            // Both host and port must be stored for the direct fallback.
            val host = peer.last_host ?: throw failure
            val port = peer.last_port ?: throw failure
            // If the direct attempt also fails, that failure propagates, not the advertisement
            // one.
            coordinator.connections.open(
                peer,
                ConnectionTarget.Direct(
                    DeviceEndpoint(host, port.toInt()),
                    peer.name,
                    DiscoveryTxt.identityHint(identity)
                )
            )
        }
        // Sent only after the trust epoch check and a successful connection.
        coordinator.admission.requestResume(session, TransferBinding.of(job.manifest))
        // Suspends until a job snapshot shows this job past CONNECTING; any later state, including
        // failure, ends the wait and returns that snapshot.
        return coordinator.jobs.first { snapshot -> snapshot.any { it.id == job.id && it.state !== TransferJobState.CONNECTING } }
    }
}
