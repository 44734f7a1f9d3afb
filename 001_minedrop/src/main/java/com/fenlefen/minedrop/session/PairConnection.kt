/*
 * Pairs with a device reached through a pairing URI: after ensuring a local identity exists, it
 * connects using the URI's psk, negotiates version 1, sends a pair request, and stores the
 * replying device as a peer before binding trust and saying Bye.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import java.util.concurrent.atomic.AtomicReference

/**
 * Pair with a device, persist the peer, and return it.
 */
internal suspend fun pairConnection(
    store: Store,
    uri: PairUri,
    config: SessionConfig,
    slot: AtomicReference<SecureSession?>,
    localName: String
): Peer {
    val identity = store.identity { X25519.keyPair() }
    // No expected remote static key is given; the device's key arrives in the PairAccept reply.
    val session = Connector.connect(uri.host, uri.port, store, config, 1, uri.psk, null)
    slot.set(session)
    Connector.negotiate(session, listOf(1))
    session.startKeepAlive()
    session.send(PairRequest(identity.publicKey, localName))
    // A PairAccept whose static key is not 32 bytes is rejected as a protocol error.
    val peer = when (val reply = session.receive()) {
        is Error -> throw RemoteError(reply.code)
        is PairAccept if reply.staticKey.size == 32 -> {
            store.upsertPeer(reply.staticKey, reply.name, uri.host, uri.port)
        }

        else -> session.reject(ErrorCode.PROTOCOL_ERROR)
    }
    session.bindTrust(store, peer)
    session.send(Bye)
    return peer
}
