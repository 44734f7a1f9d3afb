package com.fenlefen.minedrop.ui

internal class TransferAppTransferAppClosure1x6x3x1x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.cancelQrPairing()
    }
}
