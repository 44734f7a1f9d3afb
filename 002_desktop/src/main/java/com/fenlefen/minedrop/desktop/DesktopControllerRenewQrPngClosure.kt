/*
 * Produces what controller.qr encodes from the replacement pairing offer's URI, as a task the
 * controller runs in a coroutine scope.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.PairingOffer

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerRenewQrPngClosure(
    private val controller: DesktopController,
    private val replacement: PairingOffer,
) : suspend (CoroutineScope) -> ByteArray {
    override suspend fun invoke(scope: CoroutineScope): ByteArray = controller.qr.encode(replacement.uri)
}
