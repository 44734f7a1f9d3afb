package com.fenlefen.minedrop.ui

/**
 * The only wrapper here that confirms QR pairing; every other pairing callback cancels.
 */
internal class TransferAppTransferAppClosure1x6x2x1x1(
    private val actions: TransferActions,
) : () -> Unit {
    override fun invoke() {
        actions.confirmQrPairing()
    }
}
