/*
 * Persists this device's key pair, known peers, received assets and their chunks through
 * SQLDelight queries, and keeps an atomic list of live TrustAuthorization grants. A grant is added
 * to that list by watch, checked against the peer's stored trust_epoch and trusted flag, and
 * removed by release. forgetPeer revokes the grants for the identity it deletes. close revokes all
 * grants and closes the driver. After close, every check throws TrustRevoked.
 */
package com.fenlefen.minedrop.store

import app.cash.sqldelight.db.SqlDriver
import com.fenlefen.minedrop.KeyPair
import com.fenlefen.minedrop.device.DeviceEndpoint
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.session.TrustRevoked
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

@Suppress("TooManyFunctions")
class Store(
    internal val driver: SqlDriver,
    private val clock: () -> Long,
) : AutoCloseable {
    private val database = MineDropDb(driver)
    val transfers = TransferStore(database, clock)
    internal val queries: MineDropQueries = database.mineDropQueries
    private val closed = AtomicBoolean(false)
    /**
     * Immutable snapshots of the open grants; each change swaps in a new list with compareAndSet,
     * so iterating a value read from here never sees concurrent edits.
     */
    private val authorizations = AtomicReference(emptyList<TrustAuthorization>())

    /** Generate once; return the existing identity on every later call. */
    fun identity(keyGen: () -> KeyPair): KeyPair = database.transactionWithResult {
        queries.selectIdentity().executeAsOneOrNull()?.let {
            KeyPair(it.static_public, it.static_private)
        } ?: run {
            val pair = keyGen()
            queries.insertIdentity(pair.privateKey, pair.publicKey, clock())
            // Reads the row back after inserting, so the returned pair always comes from what the
            // table holds.
            queries.selectIdentity().executeAsOne()
                .let { KeyPair(it.static_public, it.static_private) }
        }
    }

    fun upsertPeer(
        staticPublic: ByteArray,
        name: String,
        host: String? = null,
        port: Int? = null,
    ): Peer {
        queries.upsertPeer(staticPublic, name, host, port?.toLong(), clock())
        // Reads the row back by key, so the returned Peer carries the id and trust_epoch the
        // database holds, not just the arguments.
        return queries.peerByKey(staticPublic).executeAsOne()
    }

    fun peerByKey(staticPublic: ByteArray): Peer? = queries.peerByKey(staticPublic).executeAsOneOrNull()

    fun peersByName(name: String): List<Peer> = queries.peersByName(name).executeAsList()

    fun peers(): List<Peer> = queries.allPeers().executeAsList()

    fun latestPeer(): Peer? = queries.latestPeer().executeAsOneOrNull()

    /**
     * Returns whether a row existed before deletion. Matching grants are revoked only after the
     * transaction, outside it.
     */
    fun forgetPeer(identity: DeviceIdentity): Boolean {
        val changed = database.transactionWithResult {
            val existing = peerByKey(identity.staticPublic) != null
            queries.forgetPeer(identity.staticPublic)
            existing
        }
        revoke(authorizations.get().filter { it.identity == identity })
        return changed
    }

    /**
     * Tries every grant even when one throws; the first failure is rethrown with later ones
     * attached as suppressed exceptions.
     */
    private fun revoke(grants: List<TrustAuthorization>) {
        var failure: Throwable? = null
        for (grant in grants) {
            try {
                grant.revoke()
            } catch (cause: Throwable) {
                failure?.addSuppressed(cause) ?: run { failure = cause }
            }
        }
        failure?.let { throw it }
    }

    /**
     * Demands that the peer is still trusted at the epoch carried by this Peer snapshot.
     */
    internal fun authorize(peer: Peer, onRevoked: () -> Unit): TrustAuthorization =
        watch(DeviceIdentity(peer.static_public), peer.trust_epoch, requiresTrust = true, onRevoked)

    internal fun rememberEndpoint(peer: Peer, endpoint: DeviceEndpoint) {
        // The grant is closed by use once the write ends; checking inside the transaction means
        // the endpoint update runs only while trust still holds, and the query also matches on
        // trust_epoch.
        authorize(peer) {}.use { authorization ->
            database.transaction {
                authorization.check()
                queries.updatePeerEndpoint(endpoint.host, endpoint.port.toLong(), peer.id, peer.trust_epoch)
            }
        }
    }

    internal fun beginPairing(identity: DeviceIdentity, onRevoked: () -> Unit): TrustAuthorization {
        val peer = queries.peerRecordByKey(identity.staticPublic).executeAsOneOrNull()
        // Pairing does not require trust; an unknown key is watched at epoch 0, so a later row
        // with any other epoch fails check.
        return watch(identity, peer?.trust_epoch ?: 0L, requiresTrust = false, onRevoked)
    }

    private fun watch(
        identity: DeviceIdentity,
        epoch: Long,
        requiresTrust: Boolean,
        onRevoked: () -> Unit,
    ): TrustAuthorization {
        val authorization = TrustAuthorization(identity, epoch, requiresTrust, this, onRevoked)
        // Retries until no other thread swapped the list between get and compareAndSet. The grant
        // is registered before its first check, so forgetPeer's filter can already find it.
        while (true) {
            val current = authorizations.get()
            if (authorizations.compareAndSet(current, current + authorization)) break
        }
        try {
            authorization.check()
            return authorization
        } catch (failure: Throwable) {
            // A grant that fails its first check is closed before the failure is rethrown, so
            // callers never hold one.
            authorization.close()
            throw failure
        }
    }

    internal fun check(authorization: TrustAuthorization) {
        if (closed.get()) throw TrustRevoked()
        val peer = queries.peerRecordByKey(authorization.identity.staticPublic).executeAsOneOrNull()
        // An unknown peer counts as epoch 0.
        if ((peer?.trust_epoch ?: 0L) != authorization.epoch || authorization.requiresTrust && peer?.trusted != 1L) {
            throw TrustRevoked()
        }
    }

    internal fun release(authorization: TrustAuthorization) {
        while (true) {
            val current = authorizations.get()
            // Removing a grant that is not in the list leaves it unchanged, so a repeated release
            // does no harm.
            if (authorizations.compareAndSet(current, current - authorization)) break
        }
    }

    internal fun trust(
        authorization: TrustAuthorization,
        name: String,
        host: String?,
        port: Int?,
    ): Peer = database.transactionWithResult {
        authorization.check()
        upsertPeer(authorization.identity.staticPublic, name, host, port)
    }

    fun assetByKey(peerId: Long, sourceKey: String): Received_asset? =
        queries.assetByKey(peerId, sourceKey).executeAsOneOrNull()

    fun upsertPartialAsset(
        peerId: Long,
        sourceKey: String,
        fileName: String,
        createdAt: Long,
        size: Long?,
    ): Received_asset {
        queries.upsertPartialAsset(peerId, sourceKey, fileName, createdAt, size, clock())
        return queries.assetByKey(peerId, sourceKey).executeAsOne()
    }

    fun markVerified(id: Long, digest: ByteArray, size: Long, relPath: String) =
        queries.markVerified(digest, size, relPath, id)

    fun resetAsset(id: Long) = queries.resetAsset(id)

    /**
     * excludeId lets an asset find another verified copy with equal digest and size without
     * matching itself.
     */
    fun verifiedByDigestSize(digest: ByteArray, size: Long, excludeId: Long): Received_asset? =
        queries.verifiedByDigestSize(digest, size, excludeId).executeAsOneOrNull()

    fun upsertChunk(assetId: Long, index: Int, digest: ByteArray) =
        queries.upsertChunk(assetId, index.toLong(), digest)

    fun chunksForAsset(assetId: Long): List<Received_chunk> =
        queries.chunksForAsset(assetId).executeAsList()

    fun deleteChunk(assetId: Long, index: Int) = queries.deleteChunk(assetId, index.toLong())

    fun deleteChunks(assetId: Long) = queries.deleteChunks(assetId)

    override fun close() {
        // Only the first call gets past here. getAndSet empties the list before revoking, and the
        // finally block closes the driver even when a revocation throws.
        if (!closed.compareAndSet(false, true)) return
        try {
            revoke(authorizations.getAndSet(emptyList()))
        } finally {
            driver.close()
        }
    }
}
