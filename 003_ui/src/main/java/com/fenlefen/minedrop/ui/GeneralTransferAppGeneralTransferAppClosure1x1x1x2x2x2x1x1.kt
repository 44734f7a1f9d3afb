package com.fenlefen.minedrop.ui

/**
 * Forwards a no-argument UI callback to dismissNotice; holds no other state.
 */
internal class GeneralTransferAppGeneralTransferAppClosure1x1x1x2x2x2x1x1(
    private val actions: GeneralTransferActions,
) : () -> Unit {
    override fun invoke() = actions.dismissNotice()
}
