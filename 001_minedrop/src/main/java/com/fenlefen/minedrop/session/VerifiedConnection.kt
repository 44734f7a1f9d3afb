package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity

/** A secure session together with the authenticated identity of the remote device. */
class VerifiedConnection internal constructor(
    val session: SecureSession,
    val remoteIdentity: DeviceIdentity,
)
