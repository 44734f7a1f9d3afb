package com.fenlefen.minedrop.ui

/**
 * Forwards a no-argument UI callback to send; holds no other state.
 */
internal class GeneralTransferAppTransferHomeClosure7x4x1(private val actions: GeneralTransferActions) : () -> Unit {
    override fun invoke() = actions.send()
}
