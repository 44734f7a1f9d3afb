package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import kotlinx.coroutines.CompletableDeferred

/** An offer from a trusted device that waits for the user's decision; the first decision wins. */
class IncomingTransfer internal constructor(
    val sender: DeviceIdentity,
    val senderName: String,
    val manifest: TransferManifest,
    val destination: String,
) {
    /**
     * Completes at most once; later calls do not change the stored decision.
     */
    internal val decision = CompletableDeferred<TransferConsent>()

    /** The id of the receive job this offer belongs to. */
    val jobId: String get() = "receive:${sender.staticPublic.toHexString()}:${manifest.transferId}"

    /**
     * False means a decision was already recorded.
     */
    fun accept(): Boolean = decision.complete(TransferConsent.Accepted)

    /**
     * The reason travels inside the Rejected consent; false if already decided.
     */
    fun decline(reason: TransferRejection = TransferRejection.DECLINED): Boolean =
        decision.complete(TransferConsent.Rejected(reason))
}
