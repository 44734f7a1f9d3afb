/*
 * Wraps actions.scanQr as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppTransferHomeScanQrClosure(private val actions: GeneralTransferActions) : () -> Unit {
    override fun invoke() = actions.scanQr()
}
