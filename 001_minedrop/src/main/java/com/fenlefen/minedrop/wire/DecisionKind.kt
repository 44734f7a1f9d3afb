/*
 * Enumerates the outcomes a Decision can report for one source.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.Serializable

@Serializable
public enum class DecisionKind {
    NEW,
    SKIP,
    RESUME,
    REJECT_NO_SPACE,
}
