package com.fenlefen.minedrop.transfer

/** The recipient's decision on an inbound send. */
sealed interface TransferConsent {
    /** The recipient accepted; the transfer proceeds. */
    data object Accepted : TransferConsent

    /** The recipient refused, with [reason]. */
    data class Rejected(val reason: TransferRejection) : TransferConsent
}
