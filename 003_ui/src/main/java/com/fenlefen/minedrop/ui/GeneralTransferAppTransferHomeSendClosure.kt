package com.fenlefen.minedrop.ui

/**
 * Wraps actions.send as a no-argument function object for UI callbacks.
 */
internal class GeneralTransferAppTransferHomeSendClosure(private val actions: GeneralTransferActions) : () -> Unit {
    override fun invoke() = actions.send()
}
