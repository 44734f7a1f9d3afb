/*
 * Wraps a SQLite database holding this device's key pair, its paired peers, assets received from
 * those peers, send and receive transfer jobs with their entries and chunks, drafts of queued
 * outgoing transfers, and imported legacy transfer records. Each read builds a Query that runs its
 * SQL only when executed. Each row passes through either a caller-supplied lambda or a default one
 * that builds the row class. Each write runs one statement, or two inside a transaction, on the
 * shared driver and then emits the table names it touched, so every Query listening on those
 * tables reports a change. Peer rows carry a trusted flag and a trust_epoch counter that both
 * revoke and re-pair advance; endpoint updates land only while the caller's epoch still matches.
 */
package com.fenlefen.minedrop.store

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Everything runs on the one driver passed in. TransacterImpl supplies transactionWithResult and
 * notifyQueries, so a write made inside a caller's open transaction on this object joins it, and
 * its change notices are held until that transaction ends. Non-null columns are read with !!, so a
 * NULL in one of them makes mapping throw NullPointerException rather than yield a row.
 */
@Suppress("RemoveRedundantQualifierName", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class MineDropQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Reads the single identity row fixed at id 1. The query yields no row while row 1 is absent;
     * insertIdentity is the only write here that creates it. It listens to local_identity, so it
     * re-reports after insertIdentity.
     */
    public fun <T : Any> selectIdentity(mapper: (
      id: Long,
      static_private: ByteArray,
      static_public: ByteArray,
      created_at: Long,
    ) -> T): Query<T> = Query(-1_148_270_092, arrayOf("local_identity"), driver, "MineDrop.sq", "selectIdentity", """SELECT local_identity.id, local_identity.static_private, local_identity.static_public, local_identity.created_at FROM local_identity WHERE id = 1""") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getBytes(2)!!,
        cursor.getLong(3)!!
      )
    }

    /**
     * Default mapping that copies the four columns, in select order, into a Local_identity.
     */
    public fun selectIdentity(): Query<Local_identity> = selectIdentity { id, static_private, static_public,
        created_at ->
      Local_identity(
        id,
        static_private,
        static_public,
        created_at
      )
    }

    /**
     * Lookup is restricted to trusted rows.
     */
    public fun <T : Any> peerByKey(static_public: ByteArray, mapper: (
      id: Long,
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
      trusted: Long,
      trust_epoch: Long,
    ) -> T): Query<T> = PeerByKeyQuery(static_public) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!
      )
    }

    /**
     * Lookup is restricted to trusted rows.
     */
    public fun peerByKey(static_public: ByteArray): Query<Peer> = peerByKey(static_public) { id,
        static_public_, name, last_host, last_port, paired_at, trusted, trust_epoch ->
      Peer(
        id,
        static_public_,
        name,
        last_host,
        last_port,
        paired_at,
        trusted,
        trust_epoch
      )
    }

    /**
     * Row-existence lookup by key. This includes revoked rows.
     */
    public fun <T : Any> peerRecordByKey(static_public: ByteArray, mapper: (
      id: Long,
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
      trusted: Long,
      trust_epoch: Long,
    ) -> T): Query<T> = PeerRecordByKeyQuery(static_public) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!
      )
    }

    /**
     * Row-existence lookup by key. This includes revoked rows.
     */
    public fun peerRecordByKey(static_public: ByteArray): Query<Peer> = peerRecordByKey(static_public) { id,
        static_public_, name, last_host, last_port, paired_at, trusted, trust_epoch ->
      Peer(
        id,
        static_public_,
        name,
        last_host,
        last_port,
        paired_at,
        trusted,
        trust_epoch
      )
    }

    /**
     * Lookup by name, restricted to trusted rows.
     */
    public fun <T : Any> peersByName(name: String, mapper: (
      id: Long,
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
      trusted: Long,
      trust_epoch: Long,
    ) -> T): Query<T> = PeersByNameQuery(name) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!
      )
    }

    /**
     * Lookup by name, restricted to trusted rows.
     */
    public fun peersByName(name: String): Query<Peer> = peersByName(name) { id, static_public, name_, last_host,
        last_port, paired_at, trusted, trust_epoch ->
      Peer(
        id,
        static_public,
        name_,
        last_host,
        last_port,
        paired_at,
        trusted,
        trust_epoch
      )
    }

    /**
     * Lists trusted peers only, newest pairing first. When two rows share a paired_at, the higher
     * id comes first, so the order is fully fixed. Revoked rows (trusted = 0) never appear here,
     * though peerRecordByKey still finds them.
     */
    public fun <T : Any> allPeers(mapper: (
      id: Long,
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
      trusted: Long,
      trust_epoch: Long,
    ) -> T): Query<T> = Query(-735689270, arrayOf("peer"), driver, "MineDrop.sq", "allPeers", """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE trusted = 1 ORDER BY paired_at DESC, id DESC""") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!
      )
    }

    /**
     * Builds a Peer from the eight columns in select order; last_host and last_port stay null when
     * the row has no stored endpoint.
     */
    public fun allPeers(): Query<Peer> = allPeers { id, static_public, name, last_host, last_port, paired_at, trusted,
        trust_epoch ->
      Peer(
        id,
        static_public,
        name,
        last_host,
        last_port,
        paired_at,
        trusted,
        trust_epoch
      )
    }

    /**
     * Uses the same filter and ordering as allPeers, cut to one row, so it returns exactly what
     * allPeers would list first, or nothing when no peer is trusted. Example: rows (id 3,
     * paired_at 50) and (id 7, paired_at 50) tie on time, and id 7 wins.
     */
    public fun <T : Any> latestPeer(mapper: (
      id: Long,
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
      trusted: Long,
      trust_epoch: Long,
    ) -> T): Query<T> = Query(846656163, arrayOf("peer"), driver, "MineDrop.sq", "latestPeer", """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE trusted = 1 ORDER BY paired_at DESC, id DESC LIMIT 1""") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getBytes(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3),
        cursor.getLong(4),
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!
      )
    }

    /**
     * Default Peer mapping; the result holds at most one row.
     */
    public fun latestPeer(): Query<Peer> = latestPeer { id, static_public, name, last_host, last_port, paired_at,
        trusted, trust_epoch ->
      Peer(
        id,
        static_public,
        name,
        last_host,
        last_port,
        paired_at,
        trusted,
        trust_epoch
      )
    }

    /**
     * Finds a received asset by the pair (peer_id, source_key). upsertPartialAsset writes by the
     * same pair, so right after that call this query sees the asset as PARTIAL. size, digest and
     * rel_path are nullable and are read without !!.
     */
    public fun <T : Any> assetByKey(
      peer_id: Long,
      source_key: String,
      mapper: (
        id: Long,
        peer_id: Long,
        source_key: String,
        file_name: String,
        created_at: Long,
        size: Long?,
        digest: ByteArray?,
        rel_path: String?,
        state: String,
        updated_at: Long,
      ) -> T,
    ): Query<T> = AssetByKeyQuery(peer_id, source_key) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5),
        cursor.getBytes(6),
        cursor.getString(7),
        cursor.getString(8)!!,
        cursor.getLong(9)!!
      )
    }

    /**
     * Copies the ten received_asset columns into Received_asset. The lambda parameters carry a
     * trailing underscore so they stay apart from the function's own peer_id and source_key
     * arguments.
     */
    public fun assetByKey(peer_id: Long, source_key: String): Query<Received_asset> = assetByKey(peer_id, source_key) {
        id, peer_id_, source_key_, file_name, created_at, size, digest, rel_path, state, updated_at ->
      Received_asset(
        id,
        peer_id_,
        source_key_,
        file_name,
        created_at,
        size,
        digest,
        rel_path,
        state,
        updated_at
      )
    }

    /**
     * Searches for a different asset, already VERIFIED, with the same digest and size. id names
     * the asset to exclude, so an asset never matches itself. At most one row comes back, and with
     * no ORDER BY, SQLite decides which one when several qualify.
     */
    public fun <T : Any> verifiedByDigestSize(
      digest: ByteArray?,
      size: Long?,
      id: Long,
      mapper: (
        id: Long,
        peer_id: Long,
        source_key: String,
        file_name: String,
        created_at: Long,
        size: Long?,
        digest: ByteArray?,
        rel_path: String?,
        state: String,
        updated_at: Long,
      ) -> T,
    ): Query<T> = VerifiedByDigestSizeQuery(digest, size, id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5),
        cursor.getBytes(6),
        cursor.getString(7),
        cursor.getString(8)!!,
        cursor.getLong(9)!!
      )
    }

    /**
     * Default mapping for verifiedByDigestSize; the renamed id_, size_ and digest_ keep the row
     * values apart from the search arguments of the same names.
     */
    public fun verifiedByDigestSize(
      digest: ByteArray?,
      size: Long?,
      id: Long,
    ): Query<Received_asset> = verifiedByDigestSize(digest, size, id) { id_, peer_id, source_key, file_name,
        created_at, size_, digest_, rel_path, state, updated_at ->
      Received_asset(
        id_,
        peer_id,
        source_key,
        file_name,
        created_at,
        size_,
        digest_,
        rel_path,
        state,
        updated_at
      )
    }

    /**
     * Lists the stored chunk digests of one received asset in ascending idx order. Gaps are not
     * filled: chunks 0, 1 and 3 come back as three rows with nothing for 2.
     */
    public fun <T : Any> chunksForAsset(asset_id: Long, mapper: (
      asset_id: Long,
      idx: Long,
      digest: ByteArray,
    ) -> T): Query<T> = ChunksForAssetQuery(asset_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1)!!,
        cursor.getBytes(2)!!
      )
    }

    /**
     * Default Received_chunk mapping; all three columns are read with !!, so a NULL digest throws.
     */
    public fun chunksForAsset(asset_id: Long): Query<Received_chunk> = chunksForAsset(asset_id) { asset_id_, idx,
        digest ->
      Received_chunk(
        asset_id_,
        idx,
        digest
      )
    }

    /**
     * Finds a transfer job only when remote key, direction and transfer id all match. The same
     * transfer_id may exist under another remote or the other direction without matching. The
     * query tracks transfer_job only, so changes to the job's entries do not make it re-report.
     */
    public fun <T : Any> transferByKey(
      remote_key: ByteArray,
      direction: String,
      transfer_id: String,
      mapper: (
        id: Long,
        transfer_id: String,
        remote_key: ByteArray,
        remote_name: String,
        direction: String,
        manifest: ByteArray,
        manifest_digest: String,
        state: String,
        pause_reason: String?,
        rejection: String?,
        failure: String?,
        approval_epoch: Long?,
        destination_root: String?,
        directory: String?,
        created_at: Long,
        updated_at: Long,
      ) -> T,
    ): Query<T> = TransferByKeyQuery(remote_key, direction, transfer_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getBytes(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4)!!,
        cursor.getBytes(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)!!,
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getLong(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getLong(14)!!,
        cursor.getLong(15)!!
      )
    }

    /**
     * Default Transfer_job mapping of all sixteen columns; pause_reason, rejection, failure,
     * approval_epoch, destination_root and directory are the nullable ones.
     */
    public fun transferByKey(
      remote_key: ByteArray,
      direction: String,
      transfer_id: String,
    ): Query<Transfer_job> = transferByKey(remote_key, direction, transfer_id) { id, transfer_id_, remote_key_,
        remote_name, direction_, manifest, manifest_digest, state, pause_reason, rejection, failure, approval_epoch,
        destination_root, directory, created_at, updated_at ->
      Transfer_job(
        id,
        transfer_id_,
        remote_key_,
        remote_name,
        direction_,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        rejection,
        failure,
        approval_epoch,
        destination_root,
        directory,
        created_at,
        updated_at
      )
    }

    /**
     * Fetches one job by its row id, which is the value the entry and chunk writes take as job_id
     * and the state writes take as id.
     */
    public fun <T : Any> transferById(id: Long, mapper: (
      id: Long,
      transfer_id: String,
      remote_key: ByteArray,
      remote_name: String,
      direction: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      rejection: String?,
      failure: String?,
      approval_epoch: Long?,
      destination_root: String?,
      directory: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T): Query<T> = TransferByIdQuery(id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getBytes(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4)!!,
        cursor.getBytes(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)!!,
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getLong(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getLong(14)!!,
        cursor.getLong(15)!!
      )
    }

    public fun transferById(id: Long): Query<Transfer_job> = transferById(id) { id_, transfer_id, remote_key,
        remote_name, direction, manifest, manifest_digest, state, pause_reason, rejection, failure, approval_epoch,
        destination_root, directory, created_at, updated_at ->
      Transfer_job(
        id_,
        transfer_id,
        remote_key,
        remote_name,
        direction,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        rejection,
        failure,
        approval_epoch,
        destination_root,
        directory,
        created_at,
        updated_at
      )
    }

    /**
     * Lists every job in both directions and all states, most recently updated first, with the
     * higher id first on equal updated_at. A write that sets updated_at, such as
     * updateTransferState or recoverTransfers, can move a job within this order.
     */
    public fun <T : Any> allTransfers(mapper: (
      id: Long,
      transfer_id: String,
      remote_key: ByteArray,
      remote_name: String,
      direction: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      rejection: String?,
      failure: String?,
      approval_epoch: Long?,
      destination_root: String?,
      directory: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T): Query<T> = Query(-438375455, arrayOf("transfer_job"), driver, "MineDrop.sq", "allTransfers", """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job ORDER BY updated_at DESC, id DESC""") { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getBytes(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4)!!,
        cursor.getBytes(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)!!,
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getLong(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getLong(14)!!,
        cursor.getLong(15)!!
      )
    }

    public fun allTransfers(): Query<Transfer_job> = allTransfers { id, transfer_id, remote_key, remote_name, direction,
        manifest, manifest_digest, state, pause_reason, rejection, failure, approval_epoch, destination_root,
        directory, created_at, updated_at ->
      Transfer_job(
        id,
        transfer_id,
        remote_key,
        remote_name,
        direction,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        rejection,
        failure,
        approval_epoch,
        destination_root,
        directory,
        created_at,
        updated_at
      )
    }

    /**
     * Looks up an outgoing (SEND) transfer by its transfer id.
     */
    public fun <T : Any> outgoingTransfer(transfer_id: String, mapper: (
      id: Long,
      transfer_id: String,
      remote_key: ByteArray,
      remote_name: String,
      direction: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      rejection: String?,
      failure: String?,
      approval_epoch: Long?,
      destination_root: String?,
      directory: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T): Query<T> = OutgoingTransferQuery(transfer_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getBytes(2)!!,
        cursor.getString(3)!!,
        cursor.getString(4)!!,
        cursor.getBytes(5)!!,
        cursor.getString(6)!!,
        cursor.getString(7)!!,
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10),
        cursor.getLong(11),
        cursor.getString(12),
        cursor.getString(13),
        cursor.getLong(14)!!,
        cursor.getLong(15)!!
      )
    }

    /**
     * Looks up an outgoing (SEND) transfer by its transfer id.
     */
    public fun outgoingTransfer(transfer_id: String): Query<Transfer_job> =
        outgoingTransfer(transfer_id) { id, transfer_id_, remote_key, remote_name, direction, manifest,
        manifest_digest, state, pause_reason, rejection, failure, approval_epoch, destination_root, directory,
        created_at, updated_at ->
      Transfer_job(
        id,
        transfer_id_,
        remote_key,
        remote_name,
        direction,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        rejection,
        failure,
        approval_epoch,
        destination_root,
        directory,
        created_at,
        updated_at
      )
    }

    /**
     * Lists the entries of one job. The SQL has no ORDER BY, so this query does not fix the row
     * order; a caller that needs a stable order has to sort the rows itself.
     */
    public fun <T : Any> transferEntries(job_id: Long, mapper: (
      job_id: Long,
      entry_id: String,
      relative_path: String,
      kind: String,
      size: Long?,
      source_token: String?,
      source_version: String?,
      saved_path: String?,
      state: String,
      bytes: Long,
      failure: String?,
      digest: ByteArray?,
    ) -> T): Query<T> = TransferEntriesQuery(job_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3)!!,
        cursor.getLong(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8)!!,
        cursor.getLong(9)!!,
        cursor.getString(10),
        cursor.getBytes(11)
      )
    }

    public fun transferEntries(job_id: Long): Query<Transfer_entry> = transferEntries(job_id) { job_id_, entry_id,
        relative_path, kind, size, source_token, source_version, saved_path, state, bytes, failure, digest ->
      Transfer_entry(
        job_id_,
        entry_id,
        relative_path,
        kind,
        size,
        source_token,
        source_version,
        saved_path,
        state,
        bytes,
        failure,
        digest
      )
    }

    /**
     * Fetches one entry by (job_id, entry_id), the same pair that every entry write in this class
     * uses in its WHERE clause.
     */
    public fun <T : Any> transferEntry(
      job_id: Long,
      entry_id: String,
      mapper: (
        job_id: Long,
        entry_id: String,
        relative_path: String,
        kind: String,
        size: Long?,
        source_token: String?,
        source_version: String?,
        saved_path: String?,
        state: String,
        bytes: Long,
        failure: String?,
        digest: ByteArray?,
      ) -> T,
    ): Query<T> = TransferEntryQuery(job_id, entry_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3)!!,
        cursor.getLong(4),
        cursor.getString(5),
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8)!!,
        cursor.getLong(9)!!,
        cursor.getString(10),
        cursor.getBytes(11)
      )
    }

    public fun transferEntry(job_id: Long, entry_id: String): Query<Transfer_entry> = transferEntry(job_id, entry_id) {
        job_id_, entry_id_, relative_path, kind, size, source_token, source_version, saved_path, state, bytes, failure,
        digest ->
      Transfer_entry(
        job_id_,
        entry_id_,
        relative_path,
        kind,
        size,
        source_token,
        source_version,
        saved_path,
        state,
        bytes,
        failure,
        digest
      )
    }

    /**
     * Lists the chunk records of one entry in ascending idx order, each with its size and digest.
     */
    public fun <T : Any> transferChunks(
      job_id: Long,
      entry_id: String,
      mapper: (
        job_id: Long,
        entry_id: String,
        idx: Long,
        size: Long,
        digest: ByteArray,
      ) -> T,
    ): Query<T> = TransferChunksQuery(job_id, entry_id) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getLong(2)!!,
        cursor.getLong(3)!!,
        cursor.getBytes(4)!!
      )
    }

    public fun transferChunks(job_id: Long, entry_id: String): Query<Transfer_chunk> = transferChunks(job_id, entry_id) {
        job_id_, entry_id_, idx, size, digest ->
      Transfer_chunk(
        job_id_,
        entry_id_,
        idx,
        size,
        digest
      )
    }

    /**
     * Lists imported legacy records with the newest finished_at first. Records that finished at
     * the same time sort by source_id ascending, not descending. The counters sent, skipped,
     * failed, bytes and completed are all read as non-null.
     */
    public fun <T : Any> legacyTransfers(mapper: (
      source_id: String,
      direction: String,
      peer_name: String,
      finished_at: Long,
      sent: Long,
      skipped: Long,
      failed: Long,
      bytes: Long,
      completed: Long,
    ) -> T): Query<T> = Query(2_029_824_837, arrayOf("transfer_legacy"), driver, "MineDrop.sq", "legacyTransfers", """SELECT transfer_legacy.source_id, transfer_legacy.direction, transfer_legacy.peer_name, transfer_legacy.finished_at, transfer_legacy.sent, transfer_legacy.skipped, transfer_legacy.failed, transfer_legacy.bytes, transfer_legacy.completed FROM transfer_legacy ORDER BY finished_at DESC, source_id""") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getLong(3)!!,
        cursor.getLong(4)!!,
        cursor.getLong(5)!!,
        cursor.getLong(6)!!,
        cursor.getLong(7)!!,
        cursor.getLong(8)!!
      )
    }

    public fun legacyTransfers(): Query<Transfer_legacy> = legacyTransfers { source_id, direction, peer_name,
        finished_at, sent, skipped, failed, bytes, completed ->
      Transfer_legacy(
        source_id,
        direction,
        peer_name,
        finished_at,
        sent,
        skipped,
        failed,
        bytes,
        completed
      )
    }

    /**
     * Fetches one draft by transfer_id alone. Jobs, by contrast, also need a remote key and a
     * direction. A draft holds a target string in place of a remote key.
     */
    public fun <T : Any> transferDraft(transfer_id: String, mapper: (
      transfer_id: String,
      target: String,
      remote_name: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      failure: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T): Query<T> = TransferDraftQuery(transfer_id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getBytes(3)!!,
        cursor.getString(4)!!,
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getString(7),
        cursor.getLong(8)!!,
        cursor.getLong(9)!!
      )
    }

    public fun transferDraft(transfer_id: String): Query<Transfer_draft> = transferDraft(transfer_id) { transfer_id_,
        target, remote_name, manifest, manifest_digest, state, pause_reason, failure, created_at, updated_at ->
      Transfer_draft(
        transfer_id_,
        target,
        remote_name,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        failure,
        created_at,
        updated_at
      )
    }

    /**
     * Lists all drafts, most recently updated first, with ties broken by transfer_id ascending.
     */
    public fun <T : Any> allTransferDrafts(mapper: (
      transfer_id: String,
      target: String,
      remote_name: String,
      manifest: ByteArray,
      manifest_digest: String,
      state: String,
      pause_reason: String?,
      failure: String?,
      created_at: Long,
      updated_at: Long,
    ) -> T): Query<T> = Query(1_307_488_356, arrayOf("transfer_draft"), driver, "MineDrop.sq", "allTransferDrafts", """SELECT transfer_draft.transfer_id, transfer_draft.target, transfer_draft.remote_name, transfer_draft.manifest, transfer_draft.manifest_digest, transfer_draft.state, transfer_draft.pause_reason, transfer_draft.failure, transfer_draft.created_at, transfer_draft.updated_at FROM transfer_draft ORDER BY updated_at DESC, transfer_id""") { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getBytes(3)!!,
        cursor.getString(4)!!,
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getString(7),
        cursor.getLong(8)!!,
        cursor.getLong(9)!!
      )
    }

    public fun allTransferDrafts(): Query<Transfer_draft> = allTransferDrafts { transfer_id, target, remote_name,
        manifest, manifest_digest, state, pause_reason, failure, created_at, updated_at ->
      Transfer_draft(
        transfer_id,
        target,
        remote_name,
        manifest,
        manifest_digest,
        state,
        pause_reason,
        failure,
        created_at,
        updated_at
      )
    }

    /**
     * Lists the source rows recorded for one draft, with no ORDER BY. The query listens to
     * transfer_draft_source, which both insertTransferDraftSource and deleteTransferDraft emit.
     */
    public fun <T : Any> transferDraftSources(transfer_id: String, mapper: (
      transfer_id: String,
      entry_id: String,
      source_token: String,
      source_version: String?,
    ) -> T): Query<T> = TransferDraftSourcesQuery(transfer_id) { cursor ->
      mapper(
        cursor.getString(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2)!!,
        cursor.getString(3)
      )
    }

    public fun transferDraftSources(transfer_id: String): Query<Transfer_draft_source> = transferDraftSources(transfer_id)
        { transfer_id_, entry_id, source_token, source_version ->
      Transfer_draft_source(
        transfer_id_,
        entry_id,
        source_token,
        source_version
      )
    }

    /**
     * Stores the device key pair as row 1. The result is the driver's affected-row count: 1 when
     * the row is written, and 0 when OR IGNORE drops the insert on a conflict. In the second case
     * the stored keys stay as they were.
     */
    public fun insertIdentity(
      static_private: ByteArray,
      static_public: ByteArray,
      created_at: Long,
    ): QueryResult<Long> {
      // The id is the literal 1 in the SQL, so only three values are bound. Bind indexes start at
      // 0 and follow the ? placeholders from left to right.
      val result = driver.execute(-777434447, """INSERT OR IGNORE INTO local_identity(id, static_private, static_public, created_at) VALUES (1, ?, ?, ?)""",
          3) {
            bindBytes(0, static_private)
            bindBytes(1, static_public)
            bindLong(2, created_at)
          }
      // This notification is sent even when OR IGNORE skipped the row. Listeners may then re-query
      // and find nothing changed; every write in this class behaves the same way.
      notifyQueries(-777434447) { emit ->
        emit("local_identity")
      }
      return result
    }

    /**
     * Revokes trust in a peer without deleting its row. Example: a trusted row with trust_epoch 4
     * becomes trusted 0 and trust_epoch 5. A second call matches nothing because of the trusted =
     * 1 guard and returns 0, so each revoke moves the epoch only once.
     */
    public fun forgetPeer(static_public: ByteArray): QueryResult<Long> {
      // Any epoch a caller captured before this update no longer equals the stored one, so a later
      // updatePeerEndpoint with that epoch updates nothing.
      val result = driver.execute(379757065, """UPDATE peer SET trusted = 0, trust_epoch = trust_epoch + 1 WHERE static_public = ? AND trusted = 1""",
          1) {
            bindBytes(0, static_public)
          }
      notifyQueries(379757065) { emit ->
        emit("peer")
      }
      return result
    }

    /**
     * Writes a peer's last host and port only while the peer is still trusted and its trust_epoch
     * equals the value passed in. Example: a caller reads the peer at epoch 5, then forgetPeer
     * moves it to 6; calling this with 5 returns 0 and leaves the endpoint untouched. Passing null
     * for both fields clears the stored endpoint.
     */
    public fun updatePeerEndpoint(
      last_host: String?,
      last_port: Long?,
      id: Long,
      trust_epoch: Long,
    ): QueryResult<Long> {
      val result = driver.execute(-346884198, """UPDATE peer SET last_host = ?, last_port = ? WHERE id = ? AND trusted = 1 AND trust_epoch = ?""",
          4) {
            bindString(0, last_host)
            bindLong(1, last_port)
            bindLong(2, id)
            bindLong(3, trust_epoch)
          }
      notifyQueries(-346884198) { emit ->
        emit("peer")
      }
      return result
    }

    /**
     * Marks one received asset VERIFIED and records its digest, size and relative path. The WHERE
     * clause does not check the current state, so an asset that is already VERIFIED is overwritten
     * as well. An unknown id returns 0.
     */
    public fun markVerified(
      digest: ByteArray?,
      size: Long?,
      rel_path: String?,
      id: Long,
    ): QueryResult<Long> {
      // Each value is bound as given, so a null argument stores NULL. verifiedByDigestSize then
      // needs null for that same parameter to find this row.
      val result = driver.execute(1702635343, """UPDATE received_asset SET state = 'VERIFIED', digest = ?, size = ?, rel_path = ? WHERE id = ?""",
          4) {
            bindBytes(0, digest)
            bindLong(1, size)
            bindString(2, rel_path)
            bindLong(3, id)
          }
      notifyQueries(1702635343) { emit ->
        emit("received_asset")
      }
      return result
    }

    /**
     * Returns an asset to PARTIAL and clears digest and rel_path, but keeps size. Chunk rows in
     * received_chunk are untouched; deleteChunk and deleteChunks are the calls that remove those.
     */
    public fun resetAsset(id: Long): QueryResult<Long> {
      val result = driver.execute(-732532741, """UPDATE received_asset SET state = 'PARTIAL', digest = NULL, rel_path = NULL WHERE id = ?""",
          1) {
            bindLong(0, id)
          }
      notifyQueries(-732532741) { emit ->
        emit("received_asset")
      }
      return result
    }

    /**
     * Records the digest of chunk idx of an asset. With OR REPLACE, a row that conflicts on a
     * unique key is deleted and the new one inserted, so writing the same chunk twice keeps the
     * latest digest instead of failing.
     */
    public fun upsertChunk(
      asset_id: Long,
      idx: Long,
      digest: ByteArray,
    ): QueryResult<Long> {
      val result = driver.execute(-555808604, """INSERT OR REPLACE INTO received_chunk(asset_id, idx, digest) VALUES (?, ?, ?)""",
          3) {
            bindLong(0, asset_id)
            bindLong(1, idx)
            bindBytes(2, digest)
          }
      notifyQueries(-555808604) { emit ->
        emit("received_chunk")
      }
      return result
    }

    /**
     * Removes a single chunk row and returns 0 when that (asset_id, idx) was not stored.
     */
    public fun deleteChunk(asset_id: Long, idx: Long): QueryResult<Long> {
      val result = driver.execute(-1092875864, """DELETE FROM received_chunk WHERE asset_id = ? AND idx = ?""", 2) {
            bindLong(0, asset_id)
            bindLong(1, idx)
          }
      notifyQueries(-1092875864) { emit ->
        emit("received_chunk")
      }
      return result
    }

    /**
     * Removes every chunk row of one asset; the asset row and its state do not change.
     */
    public fun deleteChunks(asset_id: Long): QueryResult<Long> {
      val result = driver.execute(480586699, """DELETE FROM received_chunk WHERE asset_id = ?""", 1) {
            bindLong(0, asset_id)
          }
      notifyQueries(480586699) { emit ->
        emit("received_chunk")
      }
      return result
    }

    /**
     * Creates a transfer job directly in TRANSFERRING state. pause_reason, rejection, failure,
     * approval_epoch and directory are left out of the column list, so they take the table's
     * defaults. The result is a row count, not the new id, so a caller needs transferByKey or a
     * similar lookup to get the id. On a conflict, OR IGNORE returns 0 and leaves the existing job
     * and its state untouched.
     */
    public fun insertTransfer(
      transfer_id: String,
      remote_key: ByteArray,
      remote_name: String,
      direction: String,
      manifest: ByteArray,
      manifest_digest: String,
      destination_root: String?,
      created_at: Long,
      updated_at: Long,
    ): QueryResult<Long> {
      // trimMargin() strips the leading whitespace and bars of each line before the SQL reaches
      // the driver. 9 is the number of ? placeholders.
      val result = driver.execute(639209950, """
          |INSERT OR IGNORE INTO transfer_job(transfer_id, remote_key, remote_name, direction, manifest, manifest_digest, state, destination_root, created_at, updated_at)
          |VALUES (?, ?, ?, ?, ?, ?, 'TRANSFERRING', ?, ?, ?)
          """.trimMargin(), 9) {
            bindString(0, transfer_id)
            bindBytes(1, remote_key)
            bindString(2, remote_name)
            bindString(3, direction)
            bindBytes(4, manifest)
            bindString(5, manifest_digest)
            bindString(6, destination_root)
            bindLong(7, created_at)
            bindLong(8, updated_at)
          }
      notifyQueries(639209950) { emit ->
        emit("transfer_job")
      }
      return result
    }

    /**
     * Sets a job's directory once: the IS NULL guard means the first non-null value sticks.
     * Example: calling with 'a' and then 'b' leaves 'a', and the second call returns 0. A null
     * argument on a row whose directory is still NULL matches and returns 1 without changing
     * anything.
     */
    public fun setTransferDirectory(directory: String?, id: Long): QueryResult<Long> {
      val result = driver.execute(-1148890342, """UPDATE transfer_job SET directory = ? WHERE id = ? AND directory IS NULL""",
          2) {
            bindString(0, directory)
            bindLong(1, id)
          }
      notifyQueries(-1148890342) { emit ->
        emit("transfer_job")
      }
      return result
    }

    /**
     * Replaces state, pause_reason, rejection, failure and updated_at together. Any of the three
     * reason columns that should keep its value must be passed again, or it becomes NULL. No check
     * on the move between states is made here, and approval_epoch is not touched.
     */
    public fun updateTransferState(
      state: String,
      pause_reason: String?,
      rejection: String?,
      failure: String?,
      updated_at: Long,
      id: Long,
    ): QueryResult<Long> {
      val result = driver.execute(342991171, """UPDATE transfer_job SET state = ?, pause_reason = ?, rejection = ?, failure = ?, updated_at = ? WHERE id = ?""",
          6) {
            bindString(0, state)
            bindString(1, pause_reason)
            bindString(2, rejection)
            bindString(3, failure)
            bindLong(4, updated_at)
            bindLong(5, id)
          }
      notifyQueries(342991171) { emit ->
        emit("transfer_job")
      }
      return result
    }

    /**
     * Puts every job that is in one of the listed active states, or paused for BACKGROUND or
     * NETWORK, into PAUSED with reason PROCESS_RESTART, stamped with the given time. Jobs in other
     * states, or paused for another reason, keep their updated_at. Example: PAUSED/NETWORK becomes
     * PAUSED/PROCESS_RESTART. A job already PAUSED/PROCESS_RESTART is not matched, so a second run
     * leaves it alone.
     */
    public fun recoverTransfers(updated_at: Long): QueryResult<Long> {
      // SQL binds OR looser than AND, so the parentheses keep the PAUSED test tied to its own
      // reason list. failure and rejection keep their values.
      val result = driver.execute(-753867138, """
          |UPDATE transfer_job SET state = 'PAUSED', pause_reason = 'PROCESS_RESTART', updated_at = ?
          |WHERE state IN ('QUEUED', 'CONNECTING', 'AWAITING_VERIFICATION', 'AWAITING_ACCEPTANCE', 'TRANSFERRING', 'VERIFYING')
          |   OR (state = 'PAUSED' AND pause_reason IN ('BACKGROUND', 'NETWORK'))
          """.trimMargin(), 1) {
            bindLong(0, updated_at)
          }
      notifyQueries(-753867138) { emit ->
        emit("transfer_job")
      }
      return result
    }

    /**
     * Stores approval_epoch on a job with no other condition, and null clears it. State and
     * updated_at stay unchanged, so the job's place in allTransfers does not shift.
     */
    public fun approveTransfer(approval_epoch: Long?, id: Long): QueryResult<Long> {
      val result = driver.execute(1834781054, """UPDATE transfer_job SET approval_epoch = ? WHERE id = ?""", 2) {
            bindLong(0, approval_epoch)
            bindLong(1, id)
          }
      notifyQueries(1834781054) { emit ->
        emit("transfer_job")
      }
      return result
    }

    /**
     * Adds one entry to a job; state, bytes, saved_path, failure and digest take the table's
     * defaults. OR IGNORE makes a repeated insert of a conflicting entry return 0 and keep the
     * existing row, so inserting a manifest's entries again does not reset their progress.
     */
    public fun insertTransferEntry(
      job_id: Long,
      entry_id: String,
      relative_path: String,
      kind: String,
      size: Long?,
      source_token: String?,
      source_version: String?,
    ): QueryResult<Long> {
      val result = driver.execute(-1358102220, """INSERT OR IGNORE INTO transfer_entry(job_id, entry_id, relative_path, kind, size, source_token, source_version) VALUES (?, ?, ?, ?, ?, ?, ?)""",
          7) {
            bindLong(0, job_id)
            bindString(1, entry_id)
            bindString(2, relative_path)
            bindString(3, kind)
            bindLong(4, size)
            bindString(5, source_token)
            bindString(6, source_version)
          }
      notifyQueries(-1358102220) { emit ->
        emit("transfer_entry")
      }
      return result
    }

    /**
     * Records where an entry's data is saved. Entries already VERIFIED are skipped: they keep
     * their path and the call returns 0.
     */
    public fun setTransferPath(
      saved_path: String?,
      job_id: Long,
      entry_id: String,
    ): QueryResult<Long> {
      val result = driver.execute(-385730728, """UPDATE transfer_entry SET saved_path = ? WHERE job_id = ? AND entry_id = ? AND state != 'VERIFIED'""",
          3) {
            bindString(0, saved_path)
            bindLong(1, job_id)
            bindString(2, entry_id)
          }
      notifyQueries(-385730728) { emit ->
        emit("transfer_entry")
      }
      return result
    }

    /**
     * Puts an entry back to PENDING with zero bytes and no failure or digest; value decides
     * whether saved_path is cleared too. The WHERE clause has no state guard, so a VERIFIED entry
     * is reset as well. Chunk records in transfer_chunk stay until removeTransferChunks deletes
     * them.
     */
    public fun resetTransferEntry(
      value: Boolean,
      job_id: Long,
      entry_id: String,
    ): QueryResult<Long> {
      // Example: value = true turns a saved_path of 'x' into NULL, while value = false leaves 'x'
      // as it was.
      val result = driver.execute(1760159058, """UPDATE transfer_entry SET state = 'PENDING', bytes = 0, failure = NULL, digest = NULL, saved_path = CASE WHEN ? THEN NULL ELSE saved_path END WHERE job_id = ? AND entry_id = ?""",
          3) {
            // SQLite has no boolean type, so the flag reaches the CASE as 1 or 0.
            bindBoolean(0, value)
            bindLong(1, job_id)
            bindString(2, entry_id)
          }
      notifyQueries(1760159058) { emit ->
        emit("transfer_entry")
      }
      return result
    }

    /**
     * Saves an interim digest and byte count on an entry without changing its state. VERIFIED
     * entries are skipped and return 0, so their final digest is not overwritten.
     */
    public fun stageTransferDigest(
      digest: ByteArray?,
      bytes: Long,
      job_id: Long,
      entry_id: String,
    ): QueryResult<Long> {
      val result = driver.execute(-673258413, """UPDATE transfer_entry SET digest = ?, bytes = ? WHERE job_id = ? AND entry_id = ? AND state != 'VERIFIED'""",
          4) {
            bindBytes(0, digest)
            bindLong(1, bytes)
            bindLong(2, job_id)
            bindString(3, entry_id)
          }
      notifyQueries(-673258413) { emit ->
        emit("transfer_entry")
      }
      return result
    }

    /**
     * Writes an entry's state, byte count, failure text and digest in one step. Unlike
     * setTransferPath and stageTransferDigest, there is no VERIFIED guard, so this call can move
     * an entry out of VERIFIED. A null failure or digest clears the stored value.
     */
    public fun setTransferResult(
      state: String,
      bytes: Long,
      failure: String?,
      digest: ByteArray?,
      job_id: Long,
      entry_id: String,
    ): QueryResult<Long> {
      val result = driver.execute(-1259103600, """UPDATE transfer_entry SET state = ?, bytes = ?, failure = ?, digest = ? WHERE job_id = ? AND entry_id = ?""",
          6) {
            bindString(0, state)
            bindLong(1, bytes)
            bindString(2, failure)
            bindBytes(3, digest)
            bindLong(4, job_id)
            bindString(5, entry_id)
          }
      notifyQueries(-1259103600) { emit ->
        emit("transfer_entry")
      }
      return result
    }

    /**
     * Records chunk idx of an entry with its size and digest. OR REPLACE lets a resent chunk
     * overwrite the earlier record when the two conflict on a unique key.
     */
    public fun putTransferChunk(
      job_id: Long,
      entry_id: String,
      idx: Long,
      size: Long,
      digest: ByteArray,
    ): QueryResult<Long> {
      val result = driver.execute(798081037, """INSERT OR REPLACE INTO transfer_chunk(job_id, entry_id, idx, size, digest) VALUES (?, ?, ?, ?, ?)""",
          5) {
            bindLong(0, job_id)
            bindString(1, entry_id)
            bindLong(2, idx)
            bindLong(3, size)
            bindBytes(4, digest)
          }
      notifyQueries(798081037) { emit ->
        emit("transfer_chunk")
      }
      return result
    }

    /**
     * Deletes all chunk records of one entry; the entry row and its state stay as they are.
     */
    public fun removeTransferChunks(job_id: Long, entry_id: String): QueryResult<Long> {
      val result = driver.execute(-433323601, """DELETE FROM transfer_chunk WHERE job_id = ? AND entry_id = ?""", 2) {
            bindLong(0, job_id)
            bindString(1, entry_id)
          }
      notifyQueries(-433323601) { emit ->
        emit("transfer_chunk")
      }
      return result
    }

    /**
     * Deletes one chunk record and returns 0 when that idx was not stored.
     */
    public fun removeTransferChunk(
      job_id: Long,
      entry_id: String,
      idx: Long,
    ): QueryResult<Long> {
      val result = driver.execute(401663812, """DELETE FROM transfer_chunk WHERE job_id = ? AND entry_id = ? AND idx = ?""",
          3) {
            bindLong(0, job_id)
            bindString(1, entry_id)
            bindLong(2, idx)
          }
      notifyQueries(401663812) { emit ->
        emit("transfer_chunk")
      }
      return result
    }

    /**
     * Copies one finished legacy record in. Because of OR IGNORE, running an import again over the
     * same records returns 0 for each conflicting row and keeps the values of the first copy.
     */
    public fun importLegacyTransfer(
      source_id: String,
      direction: String,
      peer_name: String,
      finished_at: Long,
      sent: Long,
      skipped: Long,
      failed: Long,
      bytes: Long,
      completed: Long,
    ): QueryResult<Long> {
      val result = driver.execute(-1222823309, """INSERT OR IGNORE INTO transfer_legacy(source_id, direction, peer_name, finished_at, sent, skipped, failed, bytes, completed) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)""",
          9) {
            bindString(0, source_id)
            bindString(1, direction)
            bindString(2, peer_name)
            bindLong(3, finished_at)
            bindLong(4, sent)
            bindLong(5, skipped)
            bindLong(6, failed)
            bindLong(7, bytes)
            bindLong(8, completed)
          }
      notifyQueries(-1222823309) { emit ->
        emit("transfer_legacy")
      }
      return result
    }

    /**
     * Creates a draft in QUEUED state; pause_reason and failure are not set here. A conflicting
     * insert returns 0 and leaves the existing draft's state and manifest as they were.
     */
    public fun insertTransferDraft(
      transfer_id: String,
      target: String,
      remote_name: String,
      manifest: ByteArray,
      manifest_digest: String,
      created_at: Long,
      updated_at: Long,
    ): QueryResult<Long> {
      val result = driver.execute(-1358925213, """
          |INSERT OR IGNORE INTO transfer_draft(transfer_id, target, remote_name, manifest, manifest_digest, state, created_at, updated_at)
          |VALUES (?, ?, ?, ?, ?, 'QUEUED', ?, ?)
          """.trimMargin(), 7) {
            bindString(0, transfer_id)
            bindString(1, target)
            bindString(2, remote_name)
            bindBytes(3, manifest)
            bindString(4, manifest_digest)
            bindLong(5, created_at)
            bindLong(6, updated_at)
          }
      notifyQueries(-1358925213) { emit ->
        emit("transfer_draft")
      }
      return result
    }

    /**
     * Adds one source row to a draft; conflicting rows are ignored and return 0. Only
     * transfer_draft_source is notified, so transferDraft queries do not re-report.
     */
    public fun insertTransferDraftSource(
      transfer_id: String,
      entry_id: String,
      source_token: String,
      source_version: String?,
    ): QueryResult<Long> {
      val result = driver.execute(-27185058, """INSERT OR IGNORE INTO transfer_draft_source(transfer_id, entry_id, source_token, source_version) VALUES (?, ?, ?, ?)""",
          4) {
            bindString(0, transfer_id)
            bindString(1, entry_id)
            bindString(2, source_token)
            bindString(3, source_version)
          }
      notifyQueries(-27185058) { emit ->
        emit("transfer_draft_source")
      }
      return result
    }

    /**
     * Overwrites a draft's state, pause_reason, failure and updated_at together, so passing null
     * clears a reason. An unknown transfer_id returns 0.
     */
    public fun updateTransferDraftState(
      state: String,
      pause_reason: String?,
      failure: String?,
      updated_at: Long,
      transfer_id: String,
    ): QueryResult<Long> {
      val result = driver.execute(-105743874, """UPDATE transfer_draft SET state = ?, pause_reason = ?, failure = ?, updated_at = ? WHERE transfer_id = ?""",
          5) {
            bindString(0, state)
            bindString(1, pause_reason)
            bindString(2, failure)
            bindLong(3, updated_at)
            bindString(4, transfer_id)
          }
      notifyQueries(-105743874) { emit ->
        emit("transfer_draft")
      }
      return result
    }

    /**
     * Pauses drafts with reason PROCESS_RESTART under the same rule as recoverTransfers, but over
     * a shorter list of states. It matches QUEUED, CONNECTING and AWAITING_VERIFICATION, plus
     * drafts paused for BACKGROUND or NETWORK. A draft in any other state is left unchanged.
     */
    public fun recoverTransferDrafts(updated_at: Long): QueryResult<Long> {
      val result = driver.execute(-1630416921, """
          |UPDATE transfer_draft SET state = 'PAUSED', pause_reason = 'PROCESS_RESTART', updated_at = ?
          |WHERE state IN ('QUEUED', 'CONNECTING', 'AWAITING_VERIFICATION')
          |   OR (state = 'PAUSED' AND pause_reason IN ('BACKGROUND', 'NETWORK'))
          """.trimMargin(), 1) {
            bindLong(0, updated_at)
          }
      notifyQueries(-1630416921) { emit ->
        emit("transfer_draft")
      }
      return result
    }

    /**
     * Deletes a draft row. Listeners of both transfer_draft and transfer_draft_source are
     * notified, so transferDraftSources queries re-run too, even though this statement deletes
     * only from transfer_draft.
     */
    public fun deleteTransferDraft(transfer_id: String): QueryResult<Long> {
      val result = driver.execute(77498545, """DELETE FROM transfer_draft WHERE transfer_id = ?""", 1) {
            bindString(0, transfer_id)
          }
      notifyQueries(77498545) { emit ->
        emit("transfer_draft")
        emit("transfer_draft_source")
      }
      return result
    }

    /**
     * Inserts the peer if it is new, then updates it. Re-paired rows advance
     * trust_epoch.
     */
    public fun upsertPeer(
      static_public: ByteArray,
      name: String,
      last_host: String?,
      last_port: Long?,
      paired_at: Long,
    ): QueryResult<Long> {
      // Both statements run in one transaction, which joins a caller's open transaction if there
      // is one, so the insert and the update commit together. The block's value is the UPDATE's
      // count; the INSERT count is dropped, so the result does not tell a new peer from an
      // existing one.
      val result = transactionWithResult<QueryResult<Long>>(noEnclosing = false) {
        driver.execute(318737724, """
            |INSERT OR IGNORE INTO peer(static_public, name, last_host, last_port, paired_at)
            |  VALUES (?, ?, ?, ?, ?)
            """.trimMargin(), 5) {
          bindBytes(0, static_public)
          bindString(1, name)
          bindString(2, last_host)
          bindLong(3, last_port)
          bindLong(4, paired_at)
        }
        // SQLite computes every SET expression from the row as it was before the update, so the
        // CASE tests see the old trusted value even though trusted = 1 is listed after them.
        // Example: a revoked row at epoch 5 becomes trusted at epoch 6 with the new paired_at. A
        // trusted row at epoch 5 keeps epoch 5 and its paired_at, and only its name and endpoint
        // are refreshed.
        driver.execute(318737725, """
            |UPDATE peer SET name = ?, last_host = ?, last_port = ?,
            |    paired_at = CASE WHEN trusted = 0 THEN ? ELSE paired_at END,
            |    trust_epoch = CASE WHEN trusted = 0 THEN trust_epoch + 1 ELSE trust_epoch END, trusted = 1
            |    WHERE static_public = ?
            """.trimMargin(), 5) {
          bindString(0, name)
          bindString(1, last_host)
          bindLong(2, last_port)
          bindLong(3, paired_at)
          bindBytes(4, static_public)
        }
      }
      // Notification comes after the transaction block returns; if a caller's transaction is still
      // open, it waits until that transaction ends.
      notifyQueries(259549259) { emit ->
        emit("peer")
      }
      return result
    }

    /**
     * Creates or restarts the receive record of an asset keyed by (peer_id, source_key). The
     * UPDATE runs whether or not the INSERT added a row. An existing asset, even a VERIFIED one,
     * goes back to PARTIAL with digest and rel_path cleared and file_name, created_at, size and
     * updated_at overwritten, while keeping its id. Chunk rows are not touched.
     */
    public fun upsertPartialAsset(
      peer_id: Long,
      source_key: String,
      file_name: String,
      created_at: Long,
      size: Long?,
      updated_at: Long,
    ): QueryResult<Long> {
      // The returned count is the UPDATE's: 1 for both a new and an existing asset when exactly
      // one row has this key.
      val result = transactionWithResult<QueryResult<Long>>(noEnclosing = false) {
        driver.execute(-518230647, """
            |INSERT OR IGNORE INTO received_asset(peer_id, source_key, file_name, created_at, size, state, updated_at)
            |  VALUES (?, ?, ?, ?, ?, 'PARTIAL', ?)
            """.trimMargin(), 6) {
          bindLong(0, peer_id)
          bindString(1, source_key)
          bindString(2, file_name)
          bindLong(3, created_at)
          bindLong(4, size)
          bindLong(5, updated_at)
        }
        driver.execute(-518230646, """
            |UPDATE received_asset SET state = 'PARTIAL', file_name = ?, created_at = ?,
            |    size = ?, digest = NULL, rel_path = NULL, updated_at = ? WHERE peer_id = ? AND source_key = ?
            """.trimMargin(), 6) {
          bindString(0, file_name)
          bindLong(1, created_at)
          bindLong(2, size)
          bindLong(3, updated_at)
          bindLong(4, peer_id)
          bindString(5, source_key)
        }
      }
      notifyQueries(-201656360) { emit ->
        emit("received_asset")
      }
      return result
    }

    /**
     * Query behind peerByKey; it keeps its bind value in static_public and listens only to peer.
     * The array is stored by reference, so changing the caller's array after building the query
     * changes what a later execute binds.
     */
    private inner class PeerByKeyQuery<out T : Any>(
      public val static_public: ByteArray,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listeners registered here are the ones notifyQueries reaches when a write emits peer.
       * removeListener must be given the same listener object to detach it.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("peer", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("peer", listener = listener)
      }

      /**
       * Each execute binds the stored key again and runs the SQL; the trusted = 1 clause is what
       * keeps revoked rows out.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(1330720236, """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE static_public = ? AND trusted = 1""",
          mapper, 1) {
        bindBytes(0, static_public)
      }

      /**
       * Reports the file and label only, not the SQL or the bound values.
       */
      override fun toString(): String = "MineDrop.sq:peerByKey"
    }

    /**
     * Works like PeerByKeyQuery but without the trusted filter, so it finds revoked rows too. Both
     * listen to peer, so forgetPeer and upsertPeer make either one re-report.
     */
    private inner class PeerRecordByKeyQuery<out T : Any>(
      public val static_public: ByteArray,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("peer", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("peer", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(1966194971, """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE static_public = ?""",
          mapper, 1) {
        bindBytes(0, static_public)
      }

      override fun toString(): String = "MineDrop.sq:peerRecordByKey"
    }

    /**
     * Matches the exact name among trusted peers. Nothing here keeps names unique, so several rows
     * may match, and no ORDER BY fixes their order.
     */
    private inner class PeersByNameQuery<out T : Any>(
      public val name: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("peer", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("peer", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-2072926119, """SELECT peer.id, peer.static_public, peer.name, peer.last_host, peer.last_port, peer.paired_at, peer.trusted, peer.trust_epoch FROM peer WHERE name = ? AND trusted = 1""",
          mapper, 1) {
        bindString(0, name)
      }

      override fun toString(): String = "MineDrop.sq:peersByName"
    }

    /**
     * Holds peer_id and source_key for assetByKey and listens to received_asset, so markVerified,
     * resetAsset and upsertPartialAsset all make it re-report.
     */
    private inner class AssetByKeyQuery<out T : Any>(
      public val peer_id: Long,
      public val source_key: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("received_asset", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("received_asset", listener = listener)
      }

      /**
       * peer_id is bound first and source_key second, in the order of the two ? placeholders.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-1220265326, """SELECT received_asset.id, received_asset.peer_id, received_asset.source_key, received_asset.file_name, received_asset.created_at, received_asset.size, received_asset.digest, received_asset.rel_path, received_asset.state, received_asset.updated_at FROM received_asset WHERE peer_id = ? AND source_key = ?""",
          mapper, 2) {
        bindLong(0, peer_id)
        bindString(1, source_key)
      }

      override fun toString(): String = "MineDrop.sq:assetByKey"
    }

    /**
     * Holds the three search values for verifiedByDigestSize; the SQL text is rebuilt from them on
     * every execute.
     */
    private inner class VerifiedByDigestSizeQuery<out T : Any>(
      public val digest: ByteArray?,
      public val size: Long?,
      public val id: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("received_asset", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("received_asset", listener = listener)
      }

      // The SQL text depends on which parameters are null ("IS" matches NULL), so no statement id is cached.
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(null, """SELECT received_asset.id, received_asset.peer_id, received_asset.source_key, received_asset.file_name, received_asset.created_at, received_asset.size, received_asset.digest, received_asset.rel_path, received_asset.state, received_asset.updated_at FROM received_asset WHERE state = 'VERIFIED' AND digest ${ if (digest == null) "IS" else "=" } ? AND size ${ if (size == null) "IS" else "=" } ? AND id != ? LIMIT 1""",
          mapper, 3) {
        // The bind indexes stay aligned with the placeholders even when IS replaces =. Example:
        // digest null, size 10 and id 4 give "digest IS ? AND size = ? AND id != ?". That matches
        // VERIFIED rows with a NULL digest and size 10, other than row 4; "= ?" with a NULL never
        // matches any row.
        bindBytes(0, digest)
        bindLong(1, size)
        bindLong(2, id)
      }

      override fun toString(): String = "MineDrop.sq:verifiedByDigestSize"
    }

    /**
     * Listens to received_chunk, so upsertChunk, deleteChunk and deleteChunks make chunksForAsset
     * re-report; changes to the asset row alone do not.
     */
    private inner class ChunksForAssetQuery<out T : Any>(
      public val asset_id: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("received_chunk", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("received_chunk", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(444664199, """SELECT received_chunk.asset_id, received_chunk.idx, received_chunk.digest FROM received_chunk WHERE asset_id = ? ORDER BY idx""",
          mapper, 1) {
        bindLong(0, asset_id)
      }

      override fun toString(): String = "MineDrop.sq:chunksForAsset"
    }

    /**
     * Keeps the three parts of the job key. remote_key is compared as a blob, so only keys that
     * are equal byte for byte match.
     */
    private inner class TransferByKeyQuery<out T : Any>(
      public val remote_key: ByteArray,
      public val direction: String,
      public val transfer_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_job", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_job", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-579972605, """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE remote_key = ? AND direction = ? AND transfer_id = ?""",
          mapper, 3) {
        bindBytes(0, remote_key)
        bindString(1, direction)
        bindString(2, transfer_id)
      }

      override fun toString(): String = "MineDrop.sq:transferByKey"
    }

    /**
     * Listens to transfer_job as a whole table, so every job write in this class makes
     * transferById re-report, including writes to other jobs.
     */
    private inner class TransferByIdQuery<out T : Any>(
      public val id: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_job", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_job", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-434350857, """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE id = ?""",
          mapper, 1) {
        bindLong(0, id)
      }

      override fun toString(): String = "MineDrop.sq:transferById"
    }

    /**
     * Holds only transfer_id; the direction is the literal 'SEND' inside the SQL.
     */
    private inner class OutgoingTransferQuery<out T : Any>(
      public val transfer_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_job", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_job", listener = listener)
      }

      /**
       * LIMIT 1 comes without ORDER BY. If several outgoing jobs share this transfer_id under
       * different remote keys, which one comes back is not fixed.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-439287535, """SELECT transfer_job.id, transfer_job.transfer_id, transfer_job.remote_key, transfer_job.remote_name, transfer_job.direction, transfer_job.manifest, transfer_job.manifest_digest, transfer_job.state, transfer_job.pause_reason, transfer_job.rejection, transfer_job.failure, transfer_job.approval_epoch, transfer_job.destination_root, transfer_job.directory, transfer_job.created_at, transfer_job.updated_at FROM transfer_job WHERE direction = 'SEND' AND transfer_id = ? LIMIT 1""",
          mapper, 1) {
        bindString(0, transfer_id)
      }

      override fun toString(): String = "MineDrop.sq:outgoingTransfer"
    }

    /**
     * Listens to transfer_entry, so an entry write for any job makes transferEntries re-report;
     * transfer_chunk writes do not.
     */
    private inner class TransferEntriesQuery<out T : Any>(
      public val job_id: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_entry", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_entry", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-917062325, """SELECT transfer_entry.job_id, transfer_entry.entry_id, transfer_entry.relative_path, transfer_entry.kind, transfer_entry.size, transfer_entry.source_token, transfer_entry.source_version, transfer_entry.saved_path, transfer_entry.state, transfer_entry.bytes, transfer_entry.failure, transfer_entry.digest FROM transfer_entry WHERE job_id = ?""",
          mapper, 1) {
        bindLong(0, job_id)
      }

      override fun toString(): String = "MineDrop.sq:transferEntries"
    }

    /**
     * Binds job_id and then entry_id, the same two-part key that the entry writes use.
     */
    private inner class TransferEntryQuery<out T : Any>(
      public val job_id: Long,
      public val entry_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_entry", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_entry", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-577489939, """SELECT transfer_entry.job_id, transfer_entry.entry_id, transfer_entry.relative_path, transfer_entry.kind, transfer_entry.size, transfer_entry.source_token, transfer_entry.source_version, transfer_entry.saved_path, transfer_entry.state, transfer_entry.bytes, transfer_entry.failure, transfer_entry.digest FROM transfer_entry WHERE job_id = ? AND entry_id = ?""",
          mapper, 2) {
        bindLong(0, job_id)
        bindString(1, entry_id)
      }

      override fun toString(): String = "MineDrop.sq:transferEntry"
    }

    /**
     * Listens to transfer_chunk, which putTransferChunk, removeTransferChunk and
     * removeTransferChunks all emit.
     */
    private inner class TransferChunksQuery<out T : Any>(
      public val job_id: Long,
      public val entry_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_chunk", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_chunk", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-785092725, """SELECT transfer_chunk.job_id, transfer_chunk.entry_id, transfer_chunk.idx, transfer_chunk.size, transfer_chunk.digest FROM transfer_chunk WHERE job_id = ? AND entry_id = ? ORDER BY idx""",
          mapper, 2) {
        bindLong(0, job_id)
        bindString(1, entry_id)
      }

      override fun toString(): String = "MineDrop.sq:transferChunks"
    }

    /**
     * Listens only to transfer_draft, so new source rows from insertTransferDraftSource do not
     * make transferDraft re-report.
     */
    private inner class TransferDraftQuery<out T : Any>(
      public val transfer_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_draft", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_draft", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-578312932, """SELECT transfer_draft.transfer_id, transfer_draft.target, transfer_draft.remote_name, transfer_draft.manifest, transfer_draft.manifest_digest, transfer_draft.state, transfer_draft.pause_reason, transfer_draft.failure, transfer_draft.created_at, transfer_draft.updated_at FROM transfer_draft WHERE transfer_id = ?""",
          mapper, 1) {
        bindString(0, transfer_id)
      }

      override fun toString(): String = "MineDrop.sq:transferDraft"
    }

    /**
     * Listens to transfer_draft_source, which both insertTransferDraftSource and
     * deleteTransferDraft emit.
     */
    private inner class TransferDraftSourcesQuery<out T : Any>(
      public val transfer_id: String,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("transfer_draft_source", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("transfer_draft_source", listener = listener)
      }

      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
          driver.executeQuery(-1780820228, """SELECT transfer_draft_source.transfer_id, transfer_draft_source.entry_id, transfer_draft_source.source_token, transfer_draft_source.source_version FROM transfer_draft_source WHERE transfer_id = ?""",
          mapper, 1) {
        bindString(0, transfer_id)
      }

      override fun toString(): String = "MineDrop.sq:transferDraftSources"
    }
}
