/*
 * Adapts TransferActions.selectPhotos into a (Boolean) -> Unit, passing the selected flag through
 * unchanged.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppSelectionScreenSelectPhotosClosure(
    private val actions: TransferActions,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        actions.selectPhotos(selected)
    }
}
