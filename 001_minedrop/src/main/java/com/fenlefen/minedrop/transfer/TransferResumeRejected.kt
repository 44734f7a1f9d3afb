package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.TransportException

/**
 * Raised when the receiver refuses to resume.
 *
 * @property reason the receiver's explicit rejection reason
 */
public class TransferResumeRejected(public val reason: TransferRejection) :
    TransportException("resume was rejected: $reason")
