package com.fenlefen.minedrop.ui

/**
 * Forwards to pause; the PAUSING and PAUSED phases are distinct, so a pause request is not a
 * finished pause.
 */
internal class TransferAppProgressScreenClosure2x3x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.pause()
    }
}
