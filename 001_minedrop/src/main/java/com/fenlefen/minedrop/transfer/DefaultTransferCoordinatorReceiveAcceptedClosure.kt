package com.fenlefen.minedrop.transfer

import java.util.concurrent.atomic.AtomicReference

/**
 * Handles an approved incoming transfer: marks the job accepted, receives
 * into a sink created for the approved destination and records the report.
 */
internal class DefaultTransferCoordinatorReceiveAcceptedClosure(
    private val id: AtomicReference<String?>,
    private val coordinator: DefaultTransferCoordinator,
) : suspend (ApprovedTransfer) -> Unit {
    public suspend final override operator fun invoke(approved: ApprovedTransfer) {
      // The job id must be set before approval arrives; a missing id or destination throws before
      // any state change or sink is created.
      val jobId : String = id.get() ?: throw IllegalStateException("Required value was null.")
      // Accepted is recorded before receiving starts, so progress reported by the observer lands
      // on an accepted job.
      coordinator.change(jobId = jobId, event = TransferJobEvent.Accepted)
      // The sink is built only from the approval: its manifest, remote identity and destination.
      val sink : TransferSink = coordinator.createSink(approved.manifest, approved.remoteIdentity, approved.destination ?: throw
               IllegalStateException("Required value was null.") )
      // Progress is forwarded under jobId, so updates go to this job whatever the progress value
      // holds.
      val report : TransferReport = TransferReceiver.receive(approved = approved, sink = sink, onProgress = DefaultTransferCoordinatorReceiveProgressClosure(coordinator, jobId))
      // Runs only when receive returns; a thrown failure skips finish here.
      coordinator.finish(jobId = jobId, report = report)
    }
}
