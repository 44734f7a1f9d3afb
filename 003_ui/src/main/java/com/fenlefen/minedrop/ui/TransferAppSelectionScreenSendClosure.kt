/*
 * Exposes TransferActions.sendNew as a () -> Unit, the same call the progress screen's again
 * closure makes.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenSendClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.sendNew()
    }
}
