/*
 * Names six transfer phases, and each ordinal follows the declaration order below.
 */
package com.fenlefen.minedrop.ui

enum class TransferPhase {
    SELECTION,
    PREPARING,
    SENDING,
    PAUSING,
    PAUSED,
    COMPLETE,
}
