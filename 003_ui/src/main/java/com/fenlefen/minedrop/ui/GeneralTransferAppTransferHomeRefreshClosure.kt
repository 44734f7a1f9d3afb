/*
 * Wraps actions.refresh as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppTransferHomeRefreshClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.refresh()
}
