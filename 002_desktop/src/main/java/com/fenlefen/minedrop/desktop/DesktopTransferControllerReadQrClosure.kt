/*
 * Decodes a QR code from an image file and passes the decoded address to the controller's address
 * selection.
 */
package com.fenlefen.minedrop.desktop

import java.nio.file.Files
import java.nio.file.Path

internal class DesktopTransferControllerReadQrClosure(
    private val path: Path,
    private val controller: DesktopTransferController,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Images above 10 MiB are rejected before reading.
    require(Files.size(path) <= 10_485_760L) { "QR image is too large" }
    controller.selectAddress(QrCode.installed().decode(Files.readAllBytes(path)))
  }
}
