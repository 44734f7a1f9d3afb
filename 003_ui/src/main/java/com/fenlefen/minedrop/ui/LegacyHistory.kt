/*
 * Describes one past transfer: device, direction, item and byte counts, and completion.
 */
package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.transfer.TransferDirection

data class LegacyHistory(val id: String, val deviceName: String, val direction: TransferDirection, val items: Long, val bytes: Long, val completed: Boolean)
