/*
 * Closing the preview forwards to actions.dismissPreview, the same call the dismiss closure makes.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppClosePreviewClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissPreview()
}
