/*
 * Asks the user to accept an incoming legacy transfer by publishing a prompt in
 * controller.legacyPrompt and waiting on its decision. It returns true on acceptance and throws
 * TransferCancelled otherwise.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.transfer.TransferCancelled
import com.fenlefen.minedrop.transfer.newTransferId
import com.fenlefen.minedrop.wire.AssetMeta

import kotlinx.coroutines.withTimeoutOrNull

internal class DesktopControllerReceiveClosure(
    private val peer: Peer,
    private val controller: DesktopController,
) : suspend (List<AssetMeta>) -> Boolean {
    override suspend fun invoke(assets: List<AssetMeta>): Boolean {
        val prompt = LegacyReceivePrompt(
                "legacy:${newTransferId()}",
                peer.name,
                assets,
                controller.mutable.value.destination.toString(),
        )
        controller.legacyPrompt.value = prompt
        try {
            // A refusal and a missing answer after 10 000 ms both end here as not accepted.
            val accepted = withTimeoutOrNull(10_000) { prompt.decision.await() } == true
            if (!accepted) throw TransferCancelled()
        } finally {
            // Clears the prompt only if a newer one has not replaced it.
            controller.legacyPrompt.compareAndSet(prompt, null)
            // Settles the decision as refused when the user never answered.
            prompt.decision.complete(false)
        }
        return true
    }
}
