package com.fenlefen.minedrop.session

/** The reached device's identity does not match the hint of the selected device. */
class DeviceIdentityChanged : TransportException("device identity does not match the selected device")
