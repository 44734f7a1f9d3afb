package com.fenlefen.minedrop.transfer

import kotlinx.coroutines.CoroutineScope

internal class DefaultTransferCoordinatorResumeRequestClosure3x1x2(private val coordinator: DefaultTransferCoordinator,
    private val job: TransferJob,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Launched body that only delegates to requestResume, so its failures surface in the launching
     * scope.
     */
    public final override suspend operator fun invoke(`$this$launch`: CoroutineScope) {
        coordinator.requestResume(job = job)
    }
}
