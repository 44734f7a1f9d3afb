/*
 * Exposes TransferActions.refreshLibrary as a () -> Unit so it can be passed as a callback.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSettingsScreenRefreshLibraryClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.refreshLibrary()
    }
}
