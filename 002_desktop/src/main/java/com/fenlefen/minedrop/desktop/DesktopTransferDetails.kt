/*
 * Bundles the desktop transfer screen's jobs, peers, legacy history and an optional address into
 * one value.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.ui.GeneralJob
import com.fenlefen.minedrop.ui.LegacyHistory
import com.fenlefen.minedrop.ui.TrustedDevice

data class DesktopTransferDetails(
    val jobs: List<GeneralJob>,
    val peers: List<TrustedDevice>,
    val legacy: List<LegacyHistory>,
    val address: String?,
)
