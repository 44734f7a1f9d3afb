/*
 * Exposes TransferActions.openSettings as a () -> Unit, the same call the limited-access closure
 * makes.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenDeniedSettingsClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.openSettings()
    }
}
