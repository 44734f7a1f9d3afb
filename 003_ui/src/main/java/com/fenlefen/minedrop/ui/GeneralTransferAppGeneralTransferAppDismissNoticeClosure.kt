/*
 * Wraps actions.dismissNotice as a no-argument function object for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppGeneralTransferAppDismissNoticeClosure(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissNotice()
}
