package com.fenlefen.minedrop.desktop

/** A paired device as the receiver state lists it. */
data class DesktopPeer(val name: String, val pairedAt: Long)
