package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.ReceiveProgress
import java.nio.file.Path

/**
 * Snapshot of the desktop receiver for the UI; qrAvailable, qrPng and qrExpiresAt are separate
 * fields, so a QR image is not by itself proof that it is available.
 */
data class DesktopState(
    val name: String,
    val destination: Path,
    val addresses: List<NetworkAddress>,
    val host: String?,
    val listenPort: Int = 0,
    val phase: ReceiverPhase = ReceiverPhase.STOPPED,
    val port: Int? = null,
    val qrPng: ByteArray? = null,
    val qrExpiresAt: Long = 0L,
    val qrAvailable: Boolean = false,
    val peerName: String? = null,
    val progress: ReceiveProgress? = null,
    val recent: List<ReceivedTransfer> = emptyList(),
    val peers: List<DesktopPeer> = emptyList(),
    val error: String? = null,
    val receivingEnabled: Boolean = true,
) {
    /**
     * True while the receiver accepts or handles transfers, in both READY and RECEIVING.
     */
    val listening: Boolean get() = phase == ReceiverPhase.READY || phase == ReceiverPhase.RECEIVING

    /**
     * Settings may be changed only while the receiver is fully STOPPED.
     */
    val editable: Boolean get() = phase == ReceiverPhase.STOPPED
}
