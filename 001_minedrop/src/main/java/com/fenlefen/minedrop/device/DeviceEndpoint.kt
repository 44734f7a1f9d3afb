package com.fenlefen.minedrop.device

/** A TCP address a device listens on; the host may be an IPv6 literal with a "%scope". */
data class DeviceEndpoint(val host: String, val port: Int)
