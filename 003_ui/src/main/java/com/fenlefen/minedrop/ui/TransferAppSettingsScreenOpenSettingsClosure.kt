/*
 * Exposes TransferActions.openSettings as a () -> Unit so it can be passed as a callback.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSettingsScreenOpenSettingsClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
