/*
 * Serializable Msg with no fields; being a data object, it has one instance.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
data object Bye : Msg
