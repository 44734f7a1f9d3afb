/*
 * Serializable message that carries only a source key, written through WireStringSerializer.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class AssetAbort(
    @Serializable(with = WireStringSerializer::class) val sourceKey: SourceKey,
) : Msg
