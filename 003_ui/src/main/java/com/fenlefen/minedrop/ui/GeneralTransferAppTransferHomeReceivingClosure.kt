/*
 * Passes the Boolean toggle value unchanged to actions.receiving as a one-argument function
 * object.
 */
package com.fenlefen.minedrop.ui

internal class GeneralTransferAppTransferHomeReceivingClosure(private val actions: GeneralTransferActions) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = actions.receiving(enabled)
}
