/*
 * A suspend function object that holds a session, peer, opened store and sink, and passes them to
 * controller.receive when it is invoked.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.FileAssetSink

internal class DesktopControllerStartLegacyReceiveClosure(
    private val controller: DesktopController,
    private val session: SecureSession,
    private val peer: Peer,
    private val opened: Store,
    private val sink: FileAssetSink,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Nothing here catches, so any failure from receive reaches the caller unchanged.
        controller.receive(session, peer, opened, sink)
    }
}
