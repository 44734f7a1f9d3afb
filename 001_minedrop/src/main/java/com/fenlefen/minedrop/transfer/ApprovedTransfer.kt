/*
 * Restricts an established secure session to the messages of one approved transfer manifest. The
 * channel runs checkMessage on every send and receive. That check first confirms the transfer is
 * still live and that the session's trusted identity is still the approved peer. It then matches
 * the message against the manifest snapshot, its binding and its entries. Receives are serialized
 * by a mutex and may first hand back the message already pending in first before reading the
 * session.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.SecureSession
import com.fenlefen.minedrop.session.TransportException
import com.fenlefen.minedrop.wire.AssetAbort
import com.fenlefen.minedrop.wire.AssetEnd
import com.fenlefen.minedrop.wire.AssetResult
import com.fenlefen.minedrop.wire.Bye
import com.fenlefen.minedrop.wire.Chunk
import com.fenlefen.minedrop.wire.Error
import com.fenlefen.minedrop.wire.MessageChannel
import com.fenlefen.minedrop.wire.Msg
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferCancel
import com.fenlefen.minedrop.wire.TransferEntryAbort
import com.fenlefen.minedrop.wire.TransferFinished
import com.fenlefen.minedrop.wire.TransferReady

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class ApprovedTransfer internal constructor(
    public val remoteIdentity: DeviceIdentity,
    public val direction: TransferDirection,
    manifest: TransferManifest,
    public val destination: String?,
    private val session: SecureSession,
    private val live: () -> Boolean,
    private var first: Deferred<Result<Msg>>? = null,
) {
    internal val trustEpoch = session.trustedEpoch()
    private val snapshot = manifest.snapshot()
    private val binding = TransferBinding.of(snapshot)
    /**
     * Message source keys and entry ids are both looked up in this map; when ids repeat,
     * associateBy keeps the last entry.
     */
    private val entries = snapshot.entries.associateBy { it.id }
    private val readLock = Mutex()
    public val manifest: TransferManifest get() = snapshot.snapshot()
    public val channel: MessageChannel = object : MessageChannel {
        override suspend fun send(msg: Msg) {
            checkMessage(msg, true)
            session.send(msg)
        }

        // The lock stops two receivers from both taking the pending first message or interleaving
        // session reads.
        override suspend fun receive(): Msg = readLock.withLock {
            checkLive()
            val pending = first
            first = null
            // A failed pending result is rethrown by getOrThrow, and a pending message is checked
            // like any other.
            val received = if (pending != null) pending.await().getOrThrow() else session.receive()
            checkMessage(received, false)
            received
        }

        override suspend fun close() = session.close()
    }

    /**
     * Passes only if the transfer is still live and both the identity and the binding rebuilt from
     * the given manifest equal the approved ones.
     */
    public fun validate(identity: DeviceIdentity, manifest: TransferManifest) {
        checkLive()
        if (identity != remoteIdentity || TransferBinding.of(manifest) != binding) {
            throw TransportException("transfer permission does not match identity or manifest")
        }
    }

    private fun checkLive() {
        if (!live() || session.trustedIdentity() != remoteIdentity) {
            throw TransportException("transfer permission is no longer valid")
        }
    }

    private fun checkMessage(message: Msg, sending: Boolean) {
        checkLive()
        // A cancel for another binding is not caught here; it falls through to the key lookup
        // below and is rejected as unexpected.
        if (message is TransferCancel && message.binding == binding) throw TransferCancelled()
        // Bye and Error skip every binding and entry check.
        if (message == Bye || message is Error) return
        // true when the message flows from the data sender to the receiver
        val senderData = (direction == TransferDirection.SEND) == sending
        // Ready and Finished are accepted only from the data receiver, and only with this
        // transfer's binding.
        if (!senderData && (message is TransferReady || message is TransferFinished)) {
            val messageBinding = if (message is TransferReady) message.binding else (message as TransferFinished).binding
            if (messageBinding != binding) {
                throw TransportException("transfer response does not match permission")
            }
            return
        }
        val key = when {
            senderData && message is Chunk -> message.sourceKey
            senderData && message is AssetEnd -> message.sourceKey
            senderData && message is AssetAbort -> message.sourceKey
            senderData && message is TransferEntryAbort -> message.entryId
            !senderData && message is AssetResult -> message.sourceKey
            else -> throw TransportException("unexpected message in an approved transfer")
        }
        // Every data message must name an entry of the approved snapshot.
        val entry = entries[key] ?: throw TransportException("entry was not approved")
        if (senderData && entry.kind == TransferContentKind.FOLDER) {
            throw TransportException("folder cannot carry file data")
        }
        if (message is Chunk) {
            // chunks are 8 MiB
            val offset = message.index.toLong() * CHUNK_SIZE
            if (
                message.index < 0 ||
                message.data.isEmpty() ||
                message.data.size > CHUNK_SIZE ||
                message.digest.size != 32 ||
                entry.size?.let {
                    // Written as a subtraction so no sum can overflow; an entry with a null size
                    // skips this bound.
                    offset > it || message.data.size > it - offset
                } == true
            ) throw TransportException("chunk exceeds the approved entry")
        }
        if (message is AssetEnd) {
            // The reported chunk count must equal what chunkCount derives from totalSize; when the
            // entry has a size, totalSize must match it.
            if (
                message.totalSize < 0 ||
                message.chunkCount < 0 ||
                message.digest.size != 32 ||
                chunkCount(message.totalSize) != message.chunkCount.toLong() ||
                entry.size?.let { it != message.totalSize } == true
            ) throw TransportException("termination does not match the approved entry")
        }
    }
}
