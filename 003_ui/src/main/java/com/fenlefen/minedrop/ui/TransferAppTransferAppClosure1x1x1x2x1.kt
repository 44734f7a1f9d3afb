package com.fenlefen.minedrop.ui

internal class TransferAppTransferAppClosure1x1x1x2x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
