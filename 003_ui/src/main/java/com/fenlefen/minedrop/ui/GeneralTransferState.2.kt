package com.fenlefen.minedrop.ui

import com.fenlefen.minedrop.device.ConnectionTarget
import com.fenlefen.minedrop.device.DiscoveryState
import com.fenlefen.minedrop.device.DiscoveryStatus
import com.fenlefen.minedrop.transfer.SelectedContent
import com.fenlefen.minedrop.transfer.TransferJobState
import com.fenlefen.minedrop.transfer.UnavailableContent

data class GeneralTransferState(
    val name: String = "MineDrop",
    val destination: String = "",
    val destinationLabel: String? = null,
    val destinationEditable: Boolean = true,
    val legacyPairingOnly: Boolean = false,
    val ready: Boolean = false,
    val receiving: Boolean = true,
    val discovery: DiscoveryState = DiscoveryState(DiscoveryStatus.STOPPED),
    val selectedDevice: SelectedDevice? = null,
    val selections: List<SelectedContent> = emptyList(),
    val unavailable: List<UnavailableContent> = emptyList(),
    val selectionBusy: Boolean = false,
    val jobs: List<GeneralJob> = emptyList(),
    val legacyHistory: List<LegacyHistory> = emptyList(),
    val peers: List<TrustedDevice> = emptyList(),
    val identity: IdentityPrompt? = null,
    val incoming: ReceivePrompt? = null,
    val error: String? = null,
    val notice: String? = null,
    val savingToGallery: Boolean = false,
    val legacyReceiving: Boolean = false,
    val connectionAddress: String? = null,
    val textPreview: TextPreview? = null
) {
    /**
     * This counts manifest entries, so one selection can add many items.
     */
    val itemCount: Int get() = selections.sumOf { it.manifest.entries.size }
    // Each addition is clamped so the sum stops at Long.MAX_VALUE instead of overflowing.
    val knownBytes: Long get() = selections.fold(0L) { total, item -> total + minOf(Long.MAX_VALUE - total, item.manifest.knownBytes) }
    /**
     * This is null unless every selection knows its total size, so an unknown entry makes the
     * whole total unknown. An empty selection list gives 0.
     */
    val totalBytes: Long? get() = knownBytes.takeIf { selections.all { item -> item.manifest.totalBytes != null } }
    /**
     * Sending needs a chosen device whose target is reachable. A Nearby target must still be
     * discovered, accepting transfers and advertising version 2. A Direct target always counts as
     * reachable, and a LegacyQr target never does.
     */
    val canSend: Boolean
        get() = selectedDevice?.target?.let { target ->
            val targetAvailable = when (target) {
                is ConnectionTarget.Nearby -> discovery.devices.any { device ->
                    device.serviceId == target.serviceId &&
                        device.advertisement.acceptingTransfers &&
                        2 in device.advertisement.versions
                }
                is ConnectionTarget.Direct -> true
                is ConnectionTarget.LegacyQr -> false
            }
            // Any unavailable content blocks sending, even when other selections are valid.
            ready && targetAvailable && !selectionBusy && selections.isNotEmpty() && unavailable.isEmpty()
        } ?: false
    val active: List<GeneralJob> get() = jobs.filterNot { it.job.terminal }
    /**
     * Paused jobs do not count as running work. A legacy receive always does.
     */
    val hasRunningWork: Boolean get() = legacyReceiving || active.any { it.job.state != TransferJobState.PAUSED }
}
