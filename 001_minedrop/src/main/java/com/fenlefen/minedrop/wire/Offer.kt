package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** The file metas of one batch. */
@Serializable
data class Offer(val batch: List<AssetMeta>) : Msg
