package com.fenlefen.minedrop.ui

/**
 * Also calls dismissPreview, so both bound callbacks close the preview.
 */
internal class GeneralTransferAppGeneralTransferAppClosure1x8x3x1x2x1(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissPreview()
}
