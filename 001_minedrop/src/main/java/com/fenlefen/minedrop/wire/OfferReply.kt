package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Reply to an offer, holding the [Decision]s for its items. */
@Serializable
data class OfferReply(
    val items: List<Decision>,
) : Msg
