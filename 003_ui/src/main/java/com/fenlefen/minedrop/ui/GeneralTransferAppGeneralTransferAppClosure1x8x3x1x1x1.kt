package com.fenlefen.minedrop.ui

/**
 * Forwards a no-argument UI callback to openPreviewLink; holds no other state.
 */
internal class GeneralTransferAppGeneralTransferAppClosure1x8x3x1x1x1(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.openPreviewLink()
}
