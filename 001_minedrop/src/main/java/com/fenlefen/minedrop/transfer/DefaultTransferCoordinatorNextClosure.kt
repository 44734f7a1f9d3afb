/*
 * A suspending callable that sends one candidate through the coordinator using the sending slot
 * fixed at construction when it runs in a scope. The scope argument is unused.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.coroutines.CoroutineScope

internal class DefaultTransferCoordinatorNextClosure(
    private val coordinator: DefaultTransferCoordinator,
    private val candidate: String,
    private val slot: TransferAdmission.SendingSlot,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        coordinator.send(candidate, slot)
    }
}
