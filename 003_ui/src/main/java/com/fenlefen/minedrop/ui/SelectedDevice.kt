/*
 * An immutable value class that pairs a display name with a connection target.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget

data class SelectedDevice(
    val name: String,
    val target: ConnectionTarget,
)
