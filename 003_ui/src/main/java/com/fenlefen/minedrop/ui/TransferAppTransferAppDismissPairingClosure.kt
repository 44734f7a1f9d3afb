/*
 * Dismissing pairing calls TransferActions.cancelQrPairing, so it has the same effect as
 * cancelling.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppTransferAppDismissPairingClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.cancelQrPairing()
    }
}
