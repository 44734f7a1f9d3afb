package com.fenlefen.minedrop.session

/** Transport failure raised when this device's trust was revoked. */
class TrustRevoked : TransportException("device trust was revoked")
