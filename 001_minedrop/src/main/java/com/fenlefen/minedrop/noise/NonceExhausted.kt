package com.fenlefen.minedrop.noise

/** The cipher's nonce counter has run out. */
class NonceExhausted : NoiseException("Noise nonce exhausted")
