/*
 * Exposes TransferActions.pause as a () -> Unit so it can be passed as a callback.
 */
package com.fenlefen.minedrop.ui

internal class TransferAppProgressScreenPauseClosure(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.pause()
    }
}
