package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.TrustedConnection
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator

import kotlinx.coroutines.flow.update

/**
 * Runs one receive on a trusted connection. Peers are always republished from the store
 * afterwards; an exception from receive still propagates after that.
 */
internal class DesktopControllerStartTrustedSessionClosure(
    private val general: DefaultTransferCoordinator,
    private val desktop: DesktopController,
    private val opened: Store,
) : suspend (TrustedConnection) -> Unit {
    override suspend fun invoke(connection: TrustedConnection) {
        try {
            general.receive(connection)
            // Clears the error only after receive returns normally; a thrown failure leaves the
            // previous error in place.
            desktop.mutable.update { it.copy(error = null) }
        } finally {
            // The peer list is refreshed whether or not the transfer succeeded
            publishPeers(desktop, opened)
        }
    }
}

/**
 * Rebuilds the whole peer list from the store, replacing rather than merging what the state held
 * before.
 */
private fun publishPeers(desktop: DesktopController, opened: Store) {
    // MutableStateFlow.update retries its lambda when another writer races it, so the store may be
    // read more than once per call.
    desktop.mutable.update {
        it.copy(peers = opened.peers().map { peer -> DesktopPeer(peer.name, peer.paired_at) })
    }
}
