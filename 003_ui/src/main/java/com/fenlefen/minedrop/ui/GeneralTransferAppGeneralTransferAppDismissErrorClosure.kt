/*
 * Wraps actions.dismissError as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppDismissErrorClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissError()
}
