/*
 * Adapts TransferActions.scanQr into a no-argument function value for UI callbacks.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppConnectionScreenClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.scanQr()
    }
}
