/*
 * Serializable Msg carrying an error code, plus an optional detail string encoded by
 * WireStringSerializer.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class Error(
    val code: ErrorCode,
    @Serializable(with = WireStringSerializer::class)
    val detail: String? = null,
) : Msg
