package com.fenlefen.minedrop.ui

/**
 * The Boolean is passed through unchanged, so true and false both reach selectVideos.
 */
internal class TransferAppSelectionScreenClosure1x9x1(
    private val actions: TransferActions,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        actions.selectVideos(selected)
    }
}
