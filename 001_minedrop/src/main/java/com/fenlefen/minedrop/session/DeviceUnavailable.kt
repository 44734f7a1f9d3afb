package com.fenlefen.minedrop.session

/** The device address could not be resolved. */
class DeviceUnavailable : TransportException("device address could not be resolved")
