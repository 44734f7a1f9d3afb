/*
 * Discards any partial receive state for plan.id: stored chunk rows, then the sink's partial file,
 * then the asset row itself through resetAsset.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Store
import kotlinx.coroutines.CoroutineScope

internal class ReceiverReceiveWithApprovalClosure(
    private val store: Store,
    private val plan: Receiver.Plan,
    private val sink: AssetSink,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.deleteChunks(plan.id)
        sink.deletePartial(plan.id)
        store.resetAsset(plan.id)
    }
}
