package com.fenlefen.minedrop.ui

internal class TransferAppSettingsScreenClosure2x1x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
