/*
 * When launched in a scope, runs the coordinator's resume request for one job. Any exception it
 * throws propagates to that scope.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.coroutines.CoroutineScope

internal class DefaultTransferCoordinatorResumeRequestClosure(private val coordinator: DefaultTransferCoordinator,
    private val job: TransferJob,
) : suspend (CoroutineScope) -> Unit {
    public final override suspend operator fun invoke(scope: CoroutineScope) {
        coordinator.requestResume(job = job)
    }
}
