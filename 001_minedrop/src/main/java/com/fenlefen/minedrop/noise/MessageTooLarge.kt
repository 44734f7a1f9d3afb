package com.fenlefen.minedrop.noise

/** A message would exceed the 65535-byte Noise message limit. */
class MessageTooLarge(val size: Long) :
    NoiseException("Noise message size $size exceeds 65535 bytes")
