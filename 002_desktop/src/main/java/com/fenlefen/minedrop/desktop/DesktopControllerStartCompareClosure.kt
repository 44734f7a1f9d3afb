/*
 * Answers an incoming pairing challenge by labelling the remote side with a name from the current
 * discovery snapshot, then returns whatever the coordinator's compareIncoming decides.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.device.DiscoveryTxt
import com.fenlefen.minedrop.session.PairingChallenge
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

internal class DesktopControllerStartCompareClosure(
    private val general: DefaultTransferCoordinator,
    private val desktop: DesktopController,
) : suspend (PairingChallenge) -> Boolean {
    override suspend fun invoke(challenge: PairingChallenge): Boolean {
        // Look up the advertised name of the device that sent the challenge
        val advertised = desktop.discoveryService.state.value.devices.firstOrNull {
            // Hints are derived from the challenge's remote identity, and the first matching
            // device wins.
            it.advertisement.identityHint == DiscoveryTxt.identityHint(challenge.remoteIdentity)
        }
        // With no matching device, the fixed fallback label is passed instead.
        return general.compareIncoming(challenge, advertised?.advertisement?.name ?: "Yeni cihaz")
    }
}
