/*
 * Defines the closed set of thirteen transfer job events: objects signal steps that carry no data,
 * while data classes carry an identity, progress, results or a reason. Because the interface is
 * sealed, a when over these events can be exhaustive without an else.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity

sealed interface TransferJobEvent {
    data object Queue : TransferJobEvent
    data object Connect : TransferJobEvent
    data object VerificationRequired : TransferJobEvent
    data class IdentityVerified(val identity: DeviceIdentity) : TransferJobEvent
    data object Accepted : TransferJobEvent
    data class Progress(val progress: TransferProgress) : TransferJobEvent
    data object VerifyContent : TransferJobEvent
    data class Finish(val results: List<TransferItemResult>) : TransferJobEvent
    data class Reject(val reason: TransferRejection) : TransferJobEvent
    data class Pause(val reason: TransferPauseReason) : TransferJobEvent
    /**
     * Defaults to false, so Resume() with no argument means a non-automatic resume.
     */
    data class Resume(val automatic: Boolean = false) : TransferJobEvent
    data class Fail(val reason: TransferFailure) : TransferJobEvent
    data object Cancel : TransferJobEvent
}
