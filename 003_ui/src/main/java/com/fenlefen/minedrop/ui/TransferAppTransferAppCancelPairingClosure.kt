/*
 * Exposes TransferActions.cancelQrPairing as a () -> Unit, the same call the dismiss closure
 * makes.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppTransferAppCancelPairingClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.cancelQrPairing()
    }
}
