/*
 * Request callback that ignores the offer and returns immediately.
 */
package com.fenlefen.minedrop.transfer

internal class TransferAdmissionReceiveRequestClosure : suspend (IncomingTransfer) -> Unit {
    override suspend fun invoke(incoming: IncomingTransfer) = Unit
}
