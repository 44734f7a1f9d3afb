/*
 * Pairs an established SecureSession with the stored Peer it belongs to.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.store.Peer

class TrustedConnection(
    val session: SecureSession,
    val peer: Peer,
)
