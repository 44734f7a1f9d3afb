/*
 * A progress callback for a receive that forwards each update to the coordinator under the fixed
 * key.
 */
package com.fenlefen.minedrop.transfer

internal class DefaultTransferCoordinatorReceiveProgressClosure(
    private val coordinator: DefaultTransferCoordinator,
    private val key: String,
) : suspend (TransferProgress) -> Unit {

    override suspend fun invoke(progress: TransferProgress) {
        coordinator.progress(key, progress)
    }
}
