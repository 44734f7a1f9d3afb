package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.noise.CipherState
import com.fenlefen.minedrop.noise.NoiseException
import com.fenlefen.minedrop.store.Peer
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.TrustAuthorization
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.ErrorCode
import com.fenlefen.minedrop.wire.KeepAlive
import com.fenlefen.minedrop.wire.LogicalFraming
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.MsgCodec
import com.fenlefen.minedrop.wire.PairAccept
import com.fenlefen.minedrop.wire.PairRequest
import com.fenlefen.minedrop.wire.TransferControl
import com.fenlefen.minedrop.wire.WireException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A Noise-protected message channel over a TCP socket. */
class SecureSession internal constructor(
    private val socket: TcpSocket,
    private val sending: CipherState,
    private val receiving: CipherState,
    internal val config: SessionConfig,
    private val pairing: Boolean,
    /** Negotiated wire version; v2 is required for transfer control messages. */
    internal val protocolVersion: Int = 1,
) : MessageChannel {
    private val sendLock = Mutex()
    private val receiveLock = Mutex()
    private val closed = AtomicBoolean(false)
    private val failure = AtomicReference<TransportException?>(null)
    private val authorization = AtomicReference<TrustAuthorization?>(null)
    private val closure = CompletableDeferred<TransportException?>()
    private val sentAt = AtomicLong(config.clock())
    private val sentKeepAlives = AtomicInteger(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var keepAlive: Job? = null

    /** Number of keep-alive messages written so far. */
    internal val keepAlivesSent: Int get() = sentKeepAlives.get()

    internal suspend fun awaitClosure() = closure.await()

    /**
     * The peer's identity, authenticated on THIS encrypted session.
     * v2-only (general transfers require protocol v2).
     */
    @Throws(TrustRevoked::class)
    internal fun trustedIdentity(): DeviceIdentity {
        ensureOpen()
        // This check runs before the authorization lookup, so a v1 session fails with a
        // TransportException rather than TrustRevoked.
        if (protocolVersion != 2) throw TransportException("general transfers require protocol v2")
        // A missing grant is treated the same as a revoked one.
        return (authorization.get() ?: throw TrustRevoked()).identity
    }

    /** Trust epoch of the authorization bound to this session. */
    internal fun trustedEpoch(): Long {
        trustedIdentity()
        return (authorization.get() ?: throw TrustRevoked()).epoch
    }

    /**
     * Extend the read timeout for a consent wait, bounded by
     * [ms] + [SessionConfig.handshakeMs]. Call with null to
     * restore the idle timeout once consent is resolved.
     */
    internal fun setConsentTimeout(ms: Long?) {
        // The socket timeout is an Int in milliseconds, so large consent waits are capped. For
        // example, 30000 ms of consent plus a 10000 ms handshake gives a 40000 ms read timeout.
        socket.readTimeout =
            if (ms != null) (ms + config.handshakeMs).coerceAtMost(Int.MAX_VALUE.toLong()) else config.idleMs
    }

    /**
     * Binds the trust grant for this peer: from then on every operation
     * enforces the grant, and its revocation closes the session and fails
     * subsequent reads/writes.
     */
    internal fun bindTrust(store: Store, peer: Peer) {
        // The revocation callback can run on any thread at any time; shutdown is idempotent and is
        // the only thing it does.
        val grant = store.authorize(peer) { shutdown(TrustRevoked()) }
        // Only one grant may be bound to a session. A second one is closed at once, so the store
        // does not keep a revocation callback for a grant that nothing uses.
        if (!authorization.compareAndSet(null, grant)) {
            grant.close()
            throw TransportException("session trust is already bound")
        }
        // A shutdown can race with binding: if the session closed between authorize and the
        // compareAndSet, shutdown may already have run and found no grant to release, so it is
        // released here.
        if (closed.get()) grant.close()
        ensureOpen()
    }

    /** Starts the keep-alive loop. */
    internal fun startKeepAlive() {
        socket.readTimeout = config.idleMs
        // keepAlive is not atomic, so calling this concurrently can start two loops; the guard
        // only stops repeat calls made one after another.
        if (config.keepAliveMs <= 0 || keepAlive != null) return
        keepAlive = scope.launch {
            try {
                while (isActive) {
                    // Recomputed each pass from the latest send time.
                    val wait = config.keepAliveMs - (config.clock() - sentAt.get())
                    if (wait > 0) {
                        // The wait can be shorter than keepAliveMs. For example, with keepAliveMs
                        // = 10000 and the last send 7000 ms ago, this waits 3000 ms.
                        delay(wait)
                    } else {
                        sendLock.withLock {
                            ensureOpen()
                            // A user message sent while blocked already
                            // counts as keep-alive — no frame doubling.
                            if (config.clock() - sentAt.get() >= config.keepAliveMs) writeMessage(KeepAlive)
                        }
                    }
                }
            } catch (e: TransportException) {
                shutdown(e)
            }
        }
    }

    /** Runs the trust-commit confirmation under the handshake timeout. */
    internal suspend fun confirmTrustCommitted(initiator: Boolean) {
        socket.readTimeout = config.handshakeMs
        try {
            withHandshakeTimeout(config, SecureSessionConfirmTrustCommittedClosure(initiator, this))
        } finally {
            // Restore the idle timeout unless the session already closed.
            if (!closed.get()) socket.readTimeout = config.idleMs
        }
    }

    /** Encrypts and sends one message, split into logical-framing parts. */
    override suspend fun send(msg: Msg) = sendLock.withLock {
        ensureOpen()
        writeMessage(msg)
    }

    private suspend fun writeMessage(msg: Msg) = withContext(Dispatchers.IO) {
        ensureOpen()
        val progressedAt = AtomicLong(config.clock())
        // The deadline watches progressedAt, which is refreshed after each part, so a long
        // multi-part message is bounded per part and not as a whole.
        val deadline = scope.launch(block = SecureSessionWriteMessageDeadlineClosure(this@SecureSession, progressedAt))
        try {
            if (msg is TransferControl && protocolVersion != 2)
                throw WireException(ErrorCode.PROTOCOL_ERROR, "v2 control on a v1 session")
            val payload = MsgCodec.encode(msg)
            for (part in LogicalFraming.parts(payload)) {
                writePart(part)
                // Progress is recorded as each part is accepted by the socket.
                progressedAt.set(config.clock())
            }
            // Only keep-alives that were fully written are counted; a failed write leaves the
            // count unchanged.
            if (msg == KeepAlive) sentKeepAlives.incrementAndGet()
        } catch (e: NoiseException) {
            throw fail("Noise encryption failed", e)
        } catch (e: WireException) {
            throw fail("message encoding failed", e)
        } catch (e: TransportException) {
            shutdown(e)
            throw e
        } finally {
            deadline.cancel()
        }
    }

    /** Reads and reassembles the next logical message. */
    override suspend fun receive(): Msg = withContext(Dispatchers.IO) {
        // Every read must hold receiveLock, because the assembler and the receiving nonce both
        // depend on parts being read in order by one caller.
        receiveLock.withLock { readMessage() }
    }

    private suspend fun readMessage(): Msg {
        ensureOpen()
        val reassembler = LogicalFraming.Assembler()
        try {
            while (true) {
                val wire = readNoiseMessage(socket)
                // Each part is decrypted in arrival order, because the receiving CipherState's
                // nonce advances on every call.
                val plaintext = receiving.decryptWithAd(ByteArray(0), wire)
                // A null result means more parts are needed for this logical message, so the loop
                // keeps reading.
                val complete = reassembler.feed(plaintext) ?: continue
                val msg = MsgCodec.decode(complete)
                // Revocation wins races with already-delivered bytes: a
                // message decoded after un-pairing is never delivered.
                ensureOpen()
                if (msg is TransferControl && protocolVersion != 2)
                    throw WireException(ErrorCode.PROTOCOL_ERROR, "v2 control on a v1 session")
                // Pairing messages are only accepted on a pairing session;
                // checked before keep-alives are skipped.
                if (!pairing && (msg is PairRequest || msg is PairAccept))
                    throw WireException(ErrorCode.PROTOCOL_ERROR)
                // Keep-alives are consumed here and never returned to callers, but the pairing and
                // version checks still apply to every decoded message.
                if (msg == KeepAlive) continue
                return msg
            }
        } catch (e: WireException) {
            // A malformed or unexpected message after a successful Noise
            // read is a protocol violation, not a transport read failure.
            reject(e.code, e)
        } catch (e: NoiseException) {
            throw fail("Noise authentication failed", e)
        } catch (e: TransportException) {
            shutdown(e)
            throw e
        }
    }

    /** Sends raw plaintext as one encrypted part; [tamper] may alter the ciphertext before it is written. */
    internal suspend fun sendRawPart(plaintext: ByteArray, tamper: (ByteArray) -> Unit = {}) = sendLock.withLock {
        ensureOpen()
        writePart(plaintext, tamper)
    }

    private suspend fun writePart(plaintext: ByteArray, tamper: (ByteArray) -> Unit = {}) {
        val encrypted = sending.encryptWithAd(ByteArray(0), plaintext)
        tamper(encrypted)
        writeNoiseMessage(socket, encrypted)
        // Raw parts and tampered parts also reset the keep-alive timer, because it tracks bytes
        // written and not logical messages.
        sentAt.set(config.clock())
    }

    /** Sends an error frame for [code], then closes the session and throws. */
    internal suspend fun reject(code: ErrorCode, cause: Throwable? = null): Nothing {
        // The message includes the error code, so the rejection can be told apart from plain
        // transport failures.
        val failure = TransportException("protocol rejected: $code", cause)
        try {
            try {
                // send takes sendLock. This method must not be called while that lock is held, or
                // the call suspends forever.
                send(Error(code))
            } catch (suppressed: TransportException) {
                // Preserve the protocol rejection that initiated this path.
                failure.addSuppressed(suppressed)
            }
        } catch (lifecycle: Throwable) {
            // Other failures propagate unchanged after closing.
            shutdown(failure)
            // Non-transport failures, including cancellation, still close the session with the
            // protocol failure recorded first.
            throw lifecycle
        }
        // shutdown keeps the first recorded failure.
        shutdown(failure)
        throw failure
    }

    private fun ensureOpen() {
        // After shutdown, the recorded failure is rethrown so every caller sees the same cause,
        // such as TrustRevoked, and not a generic closed error.
        if (closed.get()) throw failure.get() ?: TransportException("session is closed")
        try {
            // The grant is checked on every operation, so a revocation that has not yet fired its
            // callback still stops this call.
            authorization.get()?.check()
        } catch (revoked: TrustRevoked) {
            shutdown(revoked)
            throw revoked
        }
    }

    private fun fail(message: String, cause: Throwable?): TransportException =
        TransportException(message, cause).also { shutdown(it) }

    internal fun shutdown(cause: TransportException? = null) {
        // The first recorded cause wins, so the first failure reported to readers and to
        // awaitClosure is the one that started the teardown.
        cause?.let { failure.compareAndSet(null, it) }
        // Only the first caller past this point closes the socket and completes the closure; later
        // calls just record a failure if none was recorded yet, and that failure is then never
        // reported.
        if (!closed.compareAndSet(false, true)) return
        // Scope cancellation and trust release run even if closing the socket throws.
        try {
            socket.close()
        } finally {
            scope.cancel()
            authorization.getAndSet(null)?.close()
            closure.complete(failure.get())
        }
    }

    override suspend fun close() {
        shutdown()
        // Wait for the session's coroutines and any in-flight send or
        // receive to finish.
        withContext(NonCancellable) {
            // Shutdown has already cancelled the scope, so this join only waits for the keep-alive
            // loop and the write deadlines to finish unwinding.
            scope.coroutineContext.job.join()
            // Taking and releasing each lock waits for an in-flight send or receive to leave its
            // critical section before close returns.
            sendLock.withLock {}
            receiveLock.withLock {}
        }
    }
}

// Noise frames are prefixed with a 2-byte big-endian length.
internal suspend fun readNoiseMessage(socket: TcpSocket, rejectEmptyReply: Boolean = false): ByteArray {
    val header = ByteArray(2)
    try {
        socket.readFully(header)
    } catch (e: EndOfStream) {
        // With rejectEmptyReply, a peer that closes before sending any byte is reported as a
        // handshake rejection; a partial header stays an EndOfStream.
        if (rejectEmptyReply && e.bytesRead == 0) throw HandshakeRejected(e)
        throw e
    }
    // Bytes are signed, so each is masked to 0..255 first; header 0x01 0x2C gives 300.
    val length = ((header[0].toInt() and 0xff) shl 8) or (header[1].toInt() and 0xff)
    if (length == 0) throw TransportException("empty Noise frame")
    return ByteArray(length).also { socket.readFully(it) }
}

internal suspend fun writeNoiseMessage(socket: TcpSocket, message: ByteArray) {
    // The 2-byte prefix caps frames at 65535, and a zero length is refused on read.
    if (message.size !in 1..65535) throw TransportException("invalid Noise frame size")
    val header = ByteArray(2)
    header[0] = (message.size ushr 8).toByte()
    header[1] = message.size.toByte()
    socket.writeFully(header)
    socket.writeFully(message)
}

internal suspend fun TcpSocket.readNoiseMessage(): ByteArray = readNoiseMessage(this)

@JvmName("writeNoiseMessageTo")
internal suspend fun TcpSocket.writeNoiseMessage(message: ByteArray) = writeNoiseMessage(this, message)
