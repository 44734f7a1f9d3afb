/*
 * Pairing verification failed by local rejection, remote rejection or timeout.
 */
package com.fenlefen.minedrop.session

enum class PairingVerificationFailure { LOCAL_REJECTED, REMOTE_REJECTED, TIMED_OUT }
