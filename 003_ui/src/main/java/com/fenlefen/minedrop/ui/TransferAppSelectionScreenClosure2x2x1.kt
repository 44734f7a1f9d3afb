package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenClosure2x2x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.sendNew()
    }
}
