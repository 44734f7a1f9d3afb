/*
 * Handles one accepted socket on the listening side, branching on the selector read from the
 * connection. FirstConnection.SELECTOR runs the first-connection responder and stores its pending
 * state in first. Any other selector goes through listener.handshake, whose result is stored in
 * accepted, and then through the Hello/HelloAck version exchange. A trusted peer is done after
 * that. An unknown peer must then send a PairRequest; it is stored and bound to the session,
 * receives PairAccept with this device's public key, and must end with Bye.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.Hello
import com.fenlefen.minedrop.wire.HelloAck
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import com.fenlefen.minedrop.wire.negotiate
import com.fenlefen.minedrop.crypto.X25519

import java.util.concurrent.atomic.AtomicReference

internal class ListenerHandleClosure(
    private val socket: TcpSocket,
    private val listener: Listener,
    private val selector: Int,
    private val first: AtomicReference<PendingFirstConnection?>,
    private val accepted: AtomicReference<Listener.Accepted?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // From here on, every read on the socket is bounded by the handshake timeout.
        socket.readTimeout = listener.config.handshakeMs
        // Selector 3 opens a first-connection exchange instead of a session handshake.
        if (this.selector == FirstConnection.SELECTOR) {
            // The first-connection exchange is refused when the listener has neither
            // first-connection nor trusted-connection handling set.
            if (listener.firstConnection == null && listener.trustedConnection == null) {
                throw HandshakeRejected()
            }
            this.first.set(
                FirstConnection.respond(
                    socket,
                    listener.store.identity(X25519::keyPair),
                    listener.config,
                )
            )
            return
        }
        val established =
            listener.handshake(this.socket, this.selector)
        // accepted is set before any message exchange, so the code holding this reference can
        // reach the session even if a later step throws.
        this.accepted.set(established)
        val session = established.session

        // ----- protocol handshake -----


        val helloMsg = session.receive() as? Hello ?: session.reject(ErrorCode.PROTOCOL_ERROR)
        // This side offers a single version: 2 on the trusted-devices selector and 1 on any other.
        // A null result from negotiate is answered with NO_COMMON_VERSION.
        val version = negotiate(
            listOf(
                if (this.selector == TrustedDevices.SELECTOR) {
                    2
                } else {
                    1
                },
            ),
            helloMsg.versions,
        ) ?: session.reject(ErrorCode.NO_COMMON_VERSION)
        session.send(HelloAck(version))
        // Keep-alive starts only after a version has been agreed.
        session.startKeepAlive()

        if (established.peer != null) { // trusted reconnect — done.
            return
        }

        // ----- PAIR_REQUEST → store peer → accept -----

        val pairRequestMsg = session.receive() as? PairRequest ?: session.reject(ErrorCode.PROTOCOL_ERROR)
        // A static key that is not 32 bytes is rejected before it reaches the store.
        if (pairRequestMsg.staticKey.size != 32) {
            session.reject(ErrorCode.PROTOCOL_ERROR)
        }
        // upsertPeer stores the key and name, and bindTrust then ties this session to that stored
        // peer.
        var peer = listener.store.upsertPeer(pairRequestMsg.staticKey, pairRequestMsg.name)
        session.bindTrust(listener.store, peer)

        val ourPublicKey = listener.store.identity(X25519::keyPair).publicKey
        // The !! throws NullPointerException if the handshake left pairingName null.
        session.send(PairAccept(ourPublicKey, established.pairingName!!))
        // onPaired runs before Bye is read, so the peer is already stored and reported even if the
        // goodbye never arrives.
        listener.onPaired(peer)

        // Clean remote goodbye.
        if (session.receive() != Bye) {
            session.reject(ErrorCode.PROTOCOL_ERROR)
        }
    }
}
