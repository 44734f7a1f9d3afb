package com.fenlefen.minedrop.ui

/**
 * The Boolean is passed through unchanged, so true and false both reach selectPhotos.
 */
internal class TransferAppSelectionScreenClosure1x8x1(
    private val actions: TransferActions,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        actions.selectPhotos(selected)
    }
}
