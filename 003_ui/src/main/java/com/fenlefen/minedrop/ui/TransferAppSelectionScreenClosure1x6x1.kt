package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenClosure1x6x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
