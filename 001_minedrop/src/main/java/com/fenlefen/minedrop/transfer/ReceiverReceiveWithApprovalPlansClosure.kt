/*
 * Builds the receive plan for one asset by delegating to Receiver.prepare with the given metadata,
 * store, sink and peer; it does nothing beyond that call.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.AssetMeta
import kotlinx.coroutines.CoroutineScope

internal class ReceiverReceiveWithApprovalPlansClosure(
    private val meta: AssetMeta,
    private val store: Store,
    private val sink: AssetSink,
    private val peer: Peer,
) : suspend (CoroutineScope) -> Receiver.Plan {
    override suspend fun invoke(scope: CoroutineScope): Receiver.Plan =
        Receiver.prepare(meta, store, sink, peer)
}
