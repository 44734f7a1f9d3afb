/*
 * Value record of an id, peer identity, transfer binding and trust epoch, with data-class equality
 * across all four.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferBinding

public data class BackgroundTransferPermission(
    public val id: String,
    public val peer: DeviceIdentity,
    public val binding: TransferBinding,
    public val trustEpoch: Long,
)
