/*
 * Transport exception whose message includes the verification failure reason.
 */
package com.fenlefen.minedrop.session

class PairingVerificationFailed(
    val reason: PairingVerificationFailure,
) : TransportException("pairing verification failed: $reason")
