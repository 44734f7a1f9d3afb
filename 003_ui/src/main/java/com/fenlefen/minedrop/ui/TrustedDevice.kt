package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.DeviceIdentity

/** A trusted device with its display name. */
data class TrustedDevice(
    val identity: DeviceIdentity,
    val name: String,
)
