/*
 * Bundles callbacks that name a device identity, decide a pairing challenge and receive a trusted
 * connection.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

class TrustedConnectionHandler(
    val deviceName: (DeviceIdentity) -> String,
    val compare: suspend (PairingChallenge) -> Boolean,
    val onSession: suspend (TrustedConnection) -> Unit,
)
