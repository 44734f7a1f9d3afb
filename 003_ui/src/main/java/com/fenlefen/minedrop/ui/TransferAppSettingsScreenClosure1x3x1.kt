package com.fenlefen.minedrop.ui

internal class TransferAppSettingsScreenClosure1x3x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.refreshLibrary()
    }
}
