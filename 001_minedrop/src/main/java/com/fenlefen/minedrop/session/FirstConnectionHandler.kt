/*
 * Holds two suspend callbacks: one judging a PairingChallenge, one receiving a VerifiedConnection.
 */
package com.fenlefen.minedrop.session

class FirstConnectionHandler(
    val compare: suspend (PairingChallenge) -> Boolean,
    val onVerified: suspend (VerifiedConnection) -> Unit,
)
