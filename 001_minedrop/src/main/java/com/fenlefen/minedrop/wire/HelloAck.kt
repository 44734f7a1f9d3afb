/*
 * Serializable Msg carrying exactly one integer version, in contrast to Hello's list.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data class HelloAck(val version: Int) : Msg
