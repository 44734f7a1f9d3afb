/*
 * Accepts TCP connections, runs a Noise handshake on each, and passes the resulting secure session
 * to the matching callback. run() loops on accept, and register() admits up to 16 sockets into a
 * shared active set. serve() reads a selector, and handle() drives the handshake and dispatch,
 * closing each session once its callback returns. close() can be called from any thread and is
 * guarded by the closed flag. It revokes the pairing offer and closes the listener and every
 * registered socket, which makes a blocked accept fail and ends run().
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.crypto.X25519
import com.fenlefen.minedrop.noise.HandshakeState
import com.fenlefen.minedrop.noise.Pattern
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Only one of firstConnection and trustedConnection may be set. Setting trustedConnection also
 * makes connections be served concurrently instead of one after another.
 */
class Listener(
    private val tcp: TcpListener,
    internal val store: Store,
    offer: PairingOffer?,
    internal val config: SessionConfig,
    internal val onPaired: (Peer) -> Unit,
    private val onSession: suspend (SecureSession, Peer) -> Unit,
    private val onError: (Throwable) -> Unit,
    internal val firstConnection: FirstConnectionHandler? = null,
    internal val trustedConnection: TrustedConnectionHandler? = null,
) {
    init { require(firstConnection == null || trustedConnection == null) { "choose one first connection handler" } }

    private val closed = AtomicBoolean(false)
    /**
     * Holds an immutable set that is replaced through compare-and-set, so register, serve and
     * close can share it without a lock.
     */
    private val active = AtomicReference<Set<TcpSocket>>(emptySet())
    /**
     * Holds the only offer that can be used for pairing; it is cleared to null on close.
     */
    private val pairing = AtomicReference(offer)
    /**
     * Serialises handling of selectors 1 and 2 when sockets are served concurrently.
     */
    private val legacy = Mutex()

    /**
     * Swaps in the new offer first, then revokes the old one, so at no point are two offers
     * usable.
     */
    fun replacePairingOffer(offer: PairingOffer) {
        pairing.getAndSet(offer)?.revoke()
    }

    /**
     * Returns when accept fails, when the listener is closed or when the coroutine is cancelled.
     * It always closes the listener and cancels any serve coroutines still running.
     */
    suspend fun run() = coroutineScope {
        try {
            while (!closed.get()) {
                currentCoroutineContext().ensureActive()
                val socket = try {
                    tcp.accept()
                } catch (failure: TransportException) {
                    // close() shuts the TCP listener, so an accept failure after closing is
                    // expected and is not reported.
                    if (!closed.get()) {
                        onError(failure)
                    }
                    break
                }
                // A rejected socket is never added to the active set, so it is closed here rather
                // than in serve().
                if (!register(socket)) {
                    socket.close()
                    continue
                }
                if (trustedConnection != null) {
                    launch { serve(socket) }
                } else {
                    serve(socket)
                }
            }
        } finally {
            try {
                close()
            } finally {
                // Children still in serve() are cancelled; their finally blocks unregister and
                // close their sockets.
                coroutineContext.cancelChildren()
            }
        }
    }

    /**
     * Retries the compare-and-set until no other thread has changed the set in between. For
     * example, with 16 sockets active the 17th returns false and run() closes it.
     */
    private fun register(socket: TcpSocket): Boolean {
        while (true) {
            val previous = active.get()
            // At most 16 sockets are served at once.
            if (closed.get() || previous.size >= 16) return false
            if (active.compareAndSet(previous, previous + socket)) return true
        }
    }

    /**
     * Reads the selector under the handshake timeout, then handles the connection. Every failure
     * except cancellation goes to onError unless the listener is closed.
     */
    internal suspend fun serve(socket: TcpSocket) {
        try {
            if (!closed.get()) {
                val selector = withHandshakeTimeout(config, ListenerServeSelectorClosure(socket, this))
                // Selectors 1 and 2 are handled one at a time.
                if (selector in 1..2) {
                    legacy.withLock { handle(socket, selector) }
                } else {
                    handle(socket, selector)
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that it reaches run() and is not reported as an error.
            throw cancelled
        } catch (failure: Throwable) {
            if (!closed.get()) {
                onError(failure)
            }
        } finally {
            // Removes the socket from the set with the same retry loop that register uses; close()
            // may already have closed it, and it is closed again here.
            while (true) {
                val previous = active.get()
                if (active.compareAndSet(previous, previous - socket)) break
            }
            socket.close()
        }
    }

    fun close() {
        // Only the first call does any work; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        pairing.getAndSet(null)?.revoke()
        // The finally block makes sure active sockets are closed even if closing the listener
        // throws.
        try {
            tcp.close()
        } finally {
            for (socket in active.get()) {
                socket.close()
            }
        }
    }

    /**
     * The closure fills either first or accepted. Whichever session was produced is closed after
     * the callback returns, or on failure before the failure is rethrown.
     */
    private suspend fun handle(socket: TcpSocket, selector: Int) {
        val accepted = AtomicReference<Accepted?>(null)
        val first = AtomicReference<PendingFirstConnection?>(null)
        try {
            withHandshakeTimeout(config, ListenerHandleClosure(socket, this, selector, first, accepted))
            val pendingFirstConnection = first.get()
            if (pendingFirstConnection != null) {
                val connection = trustedConnection
                if (connection != null) {
                    val trusted = TrustedDevices.accept(pendingFirstConnection, store, connection)
                    try {
                        connection.onSession(trusted)
                    } finally {
                        trusted.session.close()
                    }
                } else {
                    val handler = firstConnection!!
                    val verified = pendingFirstConnection.verify(handler.compare)
                    try {
                        handler.onVerified(verified)
                    } finally {
                        verified.session.close()
                    }
                }
            } else {
                // Here the closure is expected to have set accepted. A null peer, which comes from
                // pairing on selector 1, invokes no session callback.
                val result = accepted.get()!!
                result.peer?.let { peer ->
                    if (result.version == 2) {
                        trustedConnection!!.onSession(TrustedConnection(result.session, peer))
                    } else {
                        onSession(result.session, peer)
                    }
                }
            }
        } catch (failure: Throwable) {
            accepted.get()?.session?.close()
            first.get()?.close()
            throw failure
        }
        accepted.get()?.session?.close()
        first.get()?.close()
    }

    /**
     * Selector 1 pairs with an NNpsk0 handshake keyed by the current offer's PSK. Other selectors
     * run IK with the stored identity and accept only remote keys already in the store.
     */
    internal suspend fun handshake(socket: TcpSocket, selector: Int): Accepted {
        // TrustedDevices.SELECTOR is accepted only when a trusted connection handler is
        // configured.
        if (selector !in 1..2 && selector != TrustedDevices.SELECTOR) throw HandshakeRejected()
        if (selector == TrustedDevices.SELECTOR && trustedConnection == null) throw HandshakeRejected()
        val message1 = readNoiseMessage(socket)
        val offer = pairing.get()
        // Selector 1 is pairing and needs an offer with a usable key.
        val pairingPsk = if (selector == 1) {
            offer?.availablePsk() ?: throw HandshakeRejected()
        } else {
            null
        }
        val localIdentity = store.identity { X25519.keyPair() }
        // Selector 4 is the trusted-device protocol version 2.
        val version = if (selector == TrustedDevices.SELECTOR) 2 else 1
        // For example, selector 2 gives the bytes of "MINEDROP/1" followed by byte 2. Both sides
        // must use the same prologue, or the handshake fails.
        val protocol = "MINEDROP/$version".encodeToByteArray() + selector.toByte()
        val state = HandshakeState(
            pattern = if (selector == 1) Pattern.NNpsk0 else Pattern.IK,
            initiator = false,
            prologue = protocol,
            staticKeyPair = if (selector != 1) localIdentity else null,
            psk = pairingPsk,
        )
        val payload1 = state.readMessage(message1)
        val paired = if (selector == 1) {
            // The offer is consumed only once the first message has been read.
            offer!!.consume()
            null
        } else {
            // IK carries the initiator's static key in message one, so after reading it the key is
            // known and is looked up among stored peers.
            val remote = state.remoteStaticKey!!
            store.peerByKey(remote) ?: throw HandshakeRejected()
        }
        // Any payload in message one is rejected, and this happens only after a pairing offer has
        // already been consumed.
        if (payload1.isNotEmpty()) throw TransportException("handshake payload must be empty")
        writeNoiseMessage(socket, state.writeMessage())
        val keys = state.split()
        val session = SecureSession(
            socket,
            // Noise's first cipher carries the initiator's data; the responder sends with the second.
            keys.second,
            keys.first,
            config,
            selector == 1,
            version,
        )
        // Only an existing peer binds trust; pairing has no peer yet.
        paired?.let { session.bindTrust(store, it) }
        return Accepted(session, paired, if (selector == 1) offer!!.name else null, version)
    }

    /**
     * Holds the outcome of handshake(). For pairing, peer is null and pairingName is the offer's
     * name. For other selectors it is the other way round.
     */
    internal class Accepted(
        val session: SecureSession,
        val peer: Peer?,
        val pairingName: String?,
        val version: Int,
    )
}
