/*
 * Holds one incoming legacy transfer awaiting an accept-or-reject answer.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.wire.AssetMeta
import kotlinx.coroutines.CompletableDeferred

class LegacyReceivePrompt(
    val id: String,
    val name: String,
    val items: List<AssetMeta>,
    val destination: String,
) {
    /**
     * Completed with true or false by whoever answers the prompt.
     */
    val decision = CompletableDeferred<Boolean>()
}
