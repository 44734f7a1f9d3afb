package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.PairingOffer

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerStartPngClosure(
    private val desktop: DesktopController,
    private val pairing: PairingOffer,
) : suspend (CoroutineScope) -> ByteArray {
    /**
     * Encodes the pairing offer's URI with the controller's qr encoder and returns the bytes; the
     * scope is unused.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray = desktop.qr.encode(pairing.uri)
}
