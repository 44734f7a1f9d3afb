/*
 * Wire form of a TransferManifest, with the ID and root IDs serialized through
 * WireStringSerializer; a request is checked once, at construction, by building a manifest from
 * it.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferManifest
import kotlinx.serialization.Serializable

@Serializable
data class TransferRequest(
    @Serializable(with = WireStringSerializer::class)
    val transferId: String,
    val rootIds: List<@Serializable(with = WireStringSerializer::class) String>,
    val entries: List<TransferEntry>,
) : TransferControl {
    init {
        // Builds a manifest so that a request it rejects fails at construction.
        toManifest()
    }

    /**
     * Converts the manifest's collections with toList, and then init builds a new manifest from
     * those lists.
     */
    constructor(manifest: TransferManifest) : this(
        transferId = manifest.transferId,
        rootIds = manifest.rootIds.toList(),
        entries = manifest.entries.toList(),
    )

    /**
     * Builds a new manifest on each call rather than reusing the one made in init.
     */
    fun toManifest(): TransferManifest = TransferManifest(
        transferId = transferId,
        rootIds = rootIds,
        entries = entries,
    )
}
