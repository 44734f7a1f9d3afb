/*
 * Serializable Msg that pairs an asset's sourceKey with its AssetStatus outcome.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class AssetResult(
    @Serializable(with = WireStringSerializer::class)
    val sourceKey: String,
    val status: AssetStatus
) : Msg
