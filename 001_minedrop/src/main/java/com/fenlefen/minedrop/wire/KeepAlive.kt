package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

/** Zero-body keepalive ping. */
@Serializable
data object KeepAlive : Msg
