package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.transfer.TransferContentKind

/** What a device publishes over DNS-SD; [DiscoveryTxt] validates and encodes it. */
data class DeviceAdvertisement(
    val name: String,
    val identityHint: String,
    val port: Int,
    val versions: Set<Int>,
    val capabilities: Set<TransferContentKind>,
    val acceptingTransfers: Boolean,
)
