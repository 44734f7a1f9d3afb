/*
 * Wraps actions.openPreviewLink as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppOpenPreviewLinkClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.openPreviewLink()
}
