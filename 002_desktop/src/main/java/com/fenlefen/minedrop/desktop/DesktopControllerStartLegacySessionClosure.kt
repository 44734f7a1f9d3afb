/*
 * Handles a legacy-protocol session by passing it to the coordinator's receiveLegacy, together
 * with a receive closure carrying the controller, session, peer, opened store and asset sink.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import com.fenlefen.minedrop.transfer.FileAssetSink

internal class DesktopControllerStartLegacySessionClosure(
    private val general: DefaultTransferCoordinator,
    private val desktop: DesktopController,
    private val opened: Store,
    private val sink: FileAssetSink,
) : suspend (SecureSession, Peer) -> Unit {
    override suspend fun invoke(session: SecureSession, peer: Peer) {
        // A new receive closure is built on every call, so each session gets its own.
        general.receiveLegacy(session, DesktopControllerStartLegacyReceiveClosure(desktop, session, peer, opened, sink))
    }
}
