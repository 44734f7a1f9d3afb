/*
 * Exposes TransferActions.openSettings as a () -> Unit, the same call the denied-access closure
 * makes.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenLimitedSettingsClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
