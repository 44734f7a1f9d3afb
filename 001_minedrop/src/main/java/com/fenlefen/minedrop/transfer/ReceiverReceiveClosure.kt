/*
 * Approval callback that returns true for every asset list, including an empty one.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetMeta

internal class ReceiverReceiveClosure : suspend (List<AssetMeta>) -> Boolean {
    override suspend fun invoke(metas: List<AssetMeta>): Boolean = true
}
