/*
 * Wraps actions.dismissPreview as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppDismissPreviewClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissPreview()
}
