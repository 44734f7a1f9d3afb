package com.fenlefen.minedrop.store.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.fenlefen.minedrop.store.MineDropDb
import com.fenlefen.minedrop.store.MineDropQueries
import kotlin.reflect.KClass

/**
 * Joins SQLDelight's TransacterImpl transaction support to the MineDropDb interface, so
 * transactions and the generated queries work through the single driver given to the constructor.
 */
internal class MineDropDbImpl : TransacterImpl, MineDropDb {
  /**
   * Set exactly once in the constructor and never replaced, so every caller of this instance
   * shares one MineDropQueries object.
   */
  override val mineDropQueries: MineDropQueries

  /**
   * The driver goes to TransacterImpl first, then to MineDropQueries, so queries and transactions
   * use the same connection.
   */
  constructor(driver: SqlDriver) : super(driver) {
    mineDropQueries = MineDropQueries(driver)
  }

  /**
   * Keeps two routes in step: create builds the version 4 layout at once on an empty database, and
   * migrate moves an older file forward one step at a time. The tables after peer must match in
   * both paths.
   */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    /**
     * Must equal the highest step migrateInternal handles; the last block, for oldVersion <= 3,
     * brings a file to 4. A new version needs both new create DDL and a new migration block.
     */
    override val version: Long
      get() = 4

    /**
     * Runs each statement in order on a fresh database, creating each table before any table whose
     * foreign key refers to it.
     */
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // CHECK (id = 1) limits this table to one row, so the local key pair is stored once.
      driver.execute(null, """
          |CREATE TABLE local_identity (
          |  id INTEGER PRIMARY KEY CHECK (id = 1),
          |  static_private BLOB NOT NULL,
          |  static_public BLOB NOT NULL,
          |  created_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // static_public is UNIQUE, so each public key has one peer row. trusted and trust_epoch
      // match the columns that the step from version 1 adds to older files.
      driver.execute(null, """
          |CREATE TABLE peer (
          |  id INTEGER PRIMARY KEY,
          |  static_public BLOB NOT NULL UNIQUE,
          |  name TEXT NOT NULL,
          |  last_host TEXT,
          |  last_port INTEGER,
          |  paired_at INTEGER NOT NULL,
          |  trusted INTEGER NOT NULL DEFAULT 1 CHECK (trusted IN (0, 1)),
          |  trust_epoch INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // UNIQUE (peer_id, source_key) keeps one row per source per peer. Deleting the peer deletes
      // its assets through the cascade, but only when SQLite foreign key enforcement is on for the
      // connection.
      driver.execute(null, """
          |CREATE TABLE received_asset (
          |  id INTEGER PRIMARY KEY,
          |  peer_id INTEGER NOT NULL REFERENCES peer(id) ON DELETE CASCADE,
          |  source_key TEXT NOT NULL,
          |  file_name TEXT NOT NULL,
          |  created_at INTEGER NOT NULL,
          |  size INTEGER,
          |  digest BLOB,
          |  rel_path TEXT,
          |  state TEXT NOT NULL CHECK (state IN ('PARTIAL', 'VERIFIED')),
          |  updated_at INTEGER NOT NULL,
          |  UNIQUE (peer_id, source_key)
          |)
          """.trimMargin(), 0)
      // WITHOUT ROWID stores rows in (asset_id, idx) order, with one digest per chunk index of an
      // asset.
      driver.execute(null, """
          |CREATE TABLE received_chunk (
          |  asset_id INTEGER NOT NULL REFERENCES received_asset(id) ON DELETE CASCADE,
          |  idx INTEGER NOT NULL,
          |  digest BLOB NOT NULL,
          |  PRIMARY KEY (asset_id, idx)
          |) WITHOUT ROWID
          """.trimMargin(), 0)
      // IF NOT EXISTS and the column list match the migration copy. remote_key must be exactly 32
      // bytes. A transfer_id may appear once per direction for each remote key.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_job (
          |  id INTEGER PRIMARY KEY,
          |  transfer_id TEXT NOT NULL,
          |  remote_key BLOB NOT NULL CHECK (length(remote_key) = 32),
          |  remote_name TEXT NOT NULL,
          |  direction TEXT NOT NULL CHECK (direction IN ('SEND', 'RECEIVE')),
          |  manifest BLOB NOT NULL,
          |  manifest_digest TEXT NOT NULL,
          |  state TEXT NOT NULL,
          |  pause_reason TEXT,
          |  rejection TEXT,
          |  failure TEXT,
          |  approval_epoch INTEGER,
          |  destination_root TEXT,
          |  directory TEXT,
          |  created_at INTEGER NOT NULL,
          |  updated_at INTEGER NOT NULL,
          |  UNIQUE (remote_key, direction, transfer_id)
          |)
          """.trimMargin(), 0)
      // New entries start as PENDING with bytes 0. Any state other than PENDING, VERIFIED or
      // FAILED is rejected.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_entry (
          |  job_id INTEGER NOT NULL REFERENCES transfer_job(id) ON DELETE CASCADE,
          |  entry_id TEXT NOT NULL,
          |  relative_path TEXT NOT NULL,
          |  kind TEXT NOT NULL,
          |  size INTEGER,
          |  source_token TEXT,
          |  source_version TEXT,
          |  saved_path TEXT,
          |  state TEXT NOT NULL DEFAULT 'PENDING' CHECK (state IN ('PENDING', 'VERIFIED', 'FAILED')),
          |  bytes INTEGER NOT NULL DEFAULT 0,
          |  failure TEXT,
          |  digest BLOB,
          |  PRIMARY KEY (job_id, entry_id)
          |)
          """.trimMargin(), 0)
      // The composite foreign key points at transfer_entry's primary key, so deleting a job
      // cascades first to its entries and then to their chunks. Each chunk digest must be 32
      // bytes.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_chunk (
          |  job_id INTEGER NOT NULL,
          |  entry_id TEXT NOT NULL,
          |  idx INTEGER NOT NULL,
          |  size INTEGER NOT NULL,
          |  digest BLOB NOT NULL CHECK (length(digest) = 32),
          |  PRIMARY KEY (job_id, entry_id, idx),
          |  FOREIGN KEY (job_id, entry_id) REFERENCES transfer_entry(job_id, entry_id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      // source_id is the key, so each source can have one row. completed accepts only 0 or 1 and
      // defaults to 1.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_legacy (
          |  source_id TEXT NOT NULL PRIMARY KEY,
          |  direction TEXT NOT NULL,
          |  peer_name TEXT NOT NULL,
          |  finished_at INTEGER NOT NULL,
          |  sent INTEGER NOT NULL,
          |  skipped INTEGER NOT NULL,
          |  failed INTEGER NOT NULL,
          |  bytes INTEGER NOT NULL,
          |  completed INTEGER NOT NULL DEFAULT 1 CHECK (completed IN (0, 1))
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_draft (
          |  transfer_id TEXT NOT NULL PRIMARY KEY,
          |  target TEXT NOT NULL,
          |  remote_name TEXT NOT NULL,
          |  manifest BLOB NOT NULL,
          |  manifest_digest TEXT NOT NULL,
          |  state TEXT NOT NULL,
          |  pause_reason TEXT,
          |  failure TEXT,
          |  created_at INTEGER NOT NULL,
          |  updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Sources are keyed by (transfer_id, entry_id) and are deleted along with their draft.
      driver.execute(null, """
          |CREATE TABLE IF NOT EXISTS transfer_draft_source (
          |  transfer_id TEXT NOT NULL REFERENCES transfer_draft(transfer_id) ON DELETE CASCADE,
          |  entry_id TEXT NOT NULL,
          |  source_token TEXT NOT NULL,
          |  source_version TEXT,
          |  PRIMARY KEY (transfer_id, entry_id)
          |)
          """.trimMargin(), 0)
      // Column order lets this index serve lookups by digest alone or by digest and size, but not
      // by size alone.
      driver.execute(null, "CREATE INDEX received_asset_digest_size ON received_asset(digest, size)", 0)
      return QueryResult.Unit
    }

    /**
     * Each block runs when the range from oldVersion up to newVersion crosses its step. With old 2
     * and new 4, the blocks at 166 and 230 run and the one at 162 does not.
     */
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ) {
      // SQLite allows ADD COLUMN with NOT NULL only when a default is given, so existing peers get
      // trusted = 1 and trust_epoch = 1.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, "ALTER TABLE peer ADD COLUMN trusted INTEGER NOT NULL DEFAULT 1 CHECK (trusted IN (0, 1))", 0)
        driver.execute(null, "ALTER TABLE peer ADD COLUMN trust_epoch INTEGER NOT NULL DEFAULT 1", 0)
      }
      // IF NOT EXISTS lets this step run without error if these tables already exist.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_job (
            |  id INTEGER PRIMARY KEY,
            |  transfer_id TEXT NOT NULL,
            |  remote_key BLOB NOT NULL CHECK (length(remote_key) = 32),
            |  remote_name TEXT NOT NULL,
            |  direction TEXT NOT NULL CHECK (direction IN ('SEND', 'RECEIVE')),
            |  manifest BLOB NOT NULL,
            |  manifest_digest TEXT NOT NULL,
            |  state TEXT NOT NULL,
            |  pause_reason TEXT,
            |  rejection TEXT,
            |  failure TEXT,
            |  approval_epoch INTEGER,
            |  destination_root TEXT,
            |  directory TEXT,
            |  created_at INTEGER NOT NULL,
            |  updated_at INTEGER NOT NULL,
            |  UNIQUE (remote_key, direction, transfer_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_entry (
            |  job_id INTEGER NOT NULL REFERENCES transfer_job(id) ON DELETE CASCADE,
            |  entry_id TEXT NOT NULL,
            |  relative_path TEXT NOT NULL,
            |  kind TEXT NOT NULL,
            |  size INTEGER,
            |  source_token TEXT,
            |  source_version TEXT,
            |  saved_path TEXT,
            |  state TEXT NOT NULL DEFAULT 'PENDING' CHECK (state IN ('PENDING', 'VERIFIED', 'FAILED')),
            |  bytes INTEGER NOT NULL DEFAULT 0,
            |  failure TEXT,
            |  digest BLOB,
            |  PRIMARY KEY (job_id, entry_id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_chunk (
            |  job_id INTEGER NOT NULL,
            |  entry_id TEXT NOT NULL,
            |  idx INTEGER NOT NULL,
            |  size INTEGER NOT NULL,
            |  digest BLOB NOT NULL CHECK (length(digest) = 32),
            |  PRIMARY KEY (job_id, entry_id, idx),
            |  FOREIGN KEY (job_id, entry_id) REFERENCES transfer_entry(job_id, entry_id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_legacy (
            |  source_id TEXT NOT NULL PRIMARY KEY,
            |  direction TEXT NOT NULL,
            |  peer_name TEXT NOT NULL,
            |  finished_at INTEGER NOT NULL,
            |  sent INTEGER NOT NULL,
            |  skipped INTEGER NOT NULL,
            |  failed INTEGER NOT NULL,
            |  bytes INTEGER NOT NULL,
            |  completed INTEGER NOT NULL DEFAULT 1 CHECK (completed IN (0, 1))
            |)
            """.trimMargin(), 0)
      }
      // Adds the draft tables for the final step to version 4.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_draft (
            |  transfer_id TEXT NOT NULL PRIMARY KEY,
            |  target TEXT NOT NULL,
            |  remote_name TEXT NOT NULL,
            |  manifest BLOB NOT NULL,
            |  manifest_digest TEXT NOT NULL,
            |  state TEXT NOT NULL,
            |  pause_reason TEXT,
            |  failure TEXT,
            |  created_at INTEGER NOT NULL,
            |  updated_at INTEGER NOT NULL
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS transfer_draft_source (
            |  transfer_id TEXT NOT NULL REFERENCES transfer_draft(transfer_id) ON DELETE CASCADE,
            |  entry_id TEXT NOT NULL,
            |  source_token TEXT NOT NULL,
            |  source_version TEXT,
            |  PRIMARY KEY (transfer_id, entry_id)
            |)
            """.trimMargin(), 0)
      }
    }

    /**
     * Moves the schema forward in stages so that each callback runs against the schema exactly as
     * it stands at its own version.
     */
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Records the version reached so far, and each stage starts from it.
      var lastVersion = oldVersion
      // Keeps callbacks whose afterVersion lies in [oldVersion, newVersion), ordered ascending.
      // Example: old 1, new 4, one callback at 2 gives migrateInternal(1, 3), which runs the 162
      // and 166 blocks, then the callback, then migrateInternal(3, 4). A second callback at the
      // same version gets migrateInternal(3, 3), which runs nothing.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion }.sortedBy { it.afterVersion }.forEach {
        // Migrating to afterVersion + 1 applies the step that ends at that version before the
        // callback's block runs.
        migrateInternal(driver, lastVersion, it.afterVersion + 1)
        it.block(driver)
        lastVersion = it.afterVersion + 1
      }
      // Applies any steps left after the last callback, or every step when no callback matched.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Exposes the schema as MineDropDb::class.schema, so callers can create or migrate a database
 * without naming the internal class.
 */
val KClass<MineDropDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MineDropDbImpl.Schema

/**
 * The only way shown to build the implementation from outside it; being internal, it is reachable
 * only inside this module.
 */
internal fun KClass<MineDropDb>.newInstance(driver: SqlDriver): MineDropDb =
    MineDropDbImpl(driver)
