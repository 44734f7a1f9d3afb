package com.fenlefen.minedrop.ui

internal class TransferAppSettingsScreenClosure1x4x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.scanQr()
    }
}
