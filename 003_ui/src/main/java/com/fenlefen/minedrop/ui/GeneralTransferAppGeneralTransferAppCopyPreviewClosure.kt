/*
 * Wraps actions.copyPreview as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppCopyPreviewClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.copyPreview()
}
