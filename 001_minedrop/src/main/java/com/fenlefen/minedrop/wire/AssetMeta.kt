/*
 * Serializable metadata record for one asset, encoding its string fields through
 * WireStringSerializer.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/**
 * size and groupKey are nullable, while sourceKey, fileName and createdAt are required.
 */
@Serializable
data class AssetMeta(
    @Serializable(with = WireStringSerializer::class)
    val sourceKey: String,
    @Serializable(with = WireStringSerializer::class)
    val fileName: String,
    val size: Long?,
    val createdAt: Long,
    @Serializable(with = WireStringSerializer::class)
    val groupKey: String?
)
