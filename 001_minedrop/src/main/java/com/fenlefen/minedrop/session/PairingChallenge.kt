/*
 * Pairs a code with the remote identity; toString leaves the code out.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

class PairingChallenge
internal constructor(
    val code: String,
    val remoteIdentity: DeviceIdentity,
) {
    override fun toString(): String = "PairingChallenge(remote=$remoteIdentity)"
}
