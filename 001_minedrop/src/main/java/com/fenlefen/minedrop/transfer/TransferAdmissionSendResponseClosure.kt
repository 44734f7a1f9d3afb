package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.Msg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Awaits the pending [reply] and rethrows its failure, if any. */
internal class TransferAdmissionSendResponseClosure(
    private val reply: Deferred<Result<Msg>>,
) : suspend (CoroutineScope) -> Msg {

    /**
     * The failure captured during receive is rethrown here, in the awaiting coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope): Msg =
        reply.await().getOrThrow()
}
