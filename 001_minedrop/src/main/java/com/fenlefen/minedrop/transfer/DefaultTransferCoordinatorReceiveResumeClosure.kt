/*
 * A resume callback for the receiving side that hands the requesting identity and binding to the
 * coordinator and returns its result unchanged: null, or a rejection.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.wire.TransferBinding

internal class DefaultTransferCoordinatorReceiveResumeClosure(
    private val coordinator: DefaultTransferCoordinator,
) : suspend (DeviceIdentity, TransferBinding) -> TransferRejection? {

    override suspend fun invoke(identity: DeviceIdentity, binding: TransferBinding): TransferRejection? =
        coordinator.resumeRequested(identity, binding)
}
