/*
 * Adapts TransferActions.selectVideos into a (Boolean) -> Unit, passing the selected flag through
 * unchanged.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenSelectVideosClosure(
    private val actions: TransferActions,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        actions.selectVideos(selected)
    }
}
