package com.fenlefen.minedrop.noise

/** A Noise handshake or cipher failure: a bad key, a bad tag, or a misuse of the state. */
open class NoiseException(message: String) : Exception(message)
