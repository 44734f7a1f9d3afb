package com.fenlefen.minedrop.session

/** The device needs a QR pairing link or an application update before it can be used. */
class DeviceUpdateRequired : TransportException("this device requires a QR pairing link or an application update")
