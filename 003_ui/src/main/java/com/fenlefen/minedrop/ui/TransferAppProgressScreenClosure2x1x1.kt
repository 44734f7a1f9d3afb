package com.fenlefen.minedrop.ui

/**
 * Forwards a tap to sendNew; the same target is wired from the selection screen as well.
 */
internal class TransferAppProgressScreenClosure2x1x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.sendNew()
    }
}
