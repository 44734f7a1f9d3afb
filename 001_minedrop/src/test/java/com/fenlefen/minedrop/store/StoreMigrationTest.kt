/*
 * Builds SQLite files by hand from given statements and a user_version, then opens them with
 * openStore to test schema migration. A version 1 file is expected to be upgraded in place: it
 * keeps its peer row and gains the trust columns and the transfer tables, and reopening it must
 * work without a second migration. A user_version above the schema's is expected to make openStore
 * throw IllegalArgumentException.
 */
package com.fenlefen.minedrop.store

import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferStats
import java.nio.file.Files
import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class StoreMigrationTest {
    /**
     * Makes a fresh temp folder, writes minedrop.db inside it and returns the folder, which is the
     * path openStore takes.
     */
    private fun database(version: Int, vararg statements: String) = Files.createTempDirectory("store").also { dir ->
        DriverManager.getConnection("jdbc:sqlite:${dir.resolve("minedrop.db")}").use { connection ->
            connection.createStatement().use { statement ->
                statements.forEach(statement::execute)
                // Runs after the tables exist; SQLite's user_version header marks the schema
                // version of the file.
                statement.execute("PRAGMA user_version = $version")
            }
        }
    }

    @Test
    fun `a version 1 database migrates to version 4 and keeps its data`() {
        // The four tables of the version 1 schema plus one peer row with a 32-byte key.
        val dir = database(
            1,
            "CREATE TABLE local_identity (id INTEGER PRIMARY KEY CHECK (id = 1), static_private BLOB NOT NULL, static_public BLOB NOT NULL, created_at INTEGER NOT NULL)",
            "CREATE TABLE peer (id INTEGER PRIMARY KEY, static_public BLOB NOT NULL UNIQUE, name TEXT NOT NULL, last_host TEXT, last_port INTEGER, paired_at INTEGER NOT NULL)",
            "CREATE TABLE received_asset (id INTEGER PRIMARY KEY, peer_id INTEGER NOT NULL REFERENCES peer(id) ON DELETE CASCADE, source_key TEXT NOT NULL, file_name TEXT NOT NULL, created_at INTEGER NOT NULL, size INTEGER, digest BLOB, rel_path TEXT, state TEXT NOT NULL CHECK (state IN ('PARTIAL', 'VERIFIED')), updated_at INTEGER NOT NULL, UNIQUE (peer_id, source_key))",
            "CREATE TABLE received_chunk (asset_id INTEGER NOT NULL REFERENCES received_asset(id) ON DELETE CASCADE, idx INTEGER NOT NULL, digest BLOB NOT NULL, PRIMARY KEY (asset_id, idx)) WITHOUT ROWID",
            "INSERT INTO peer (static_public, name, last_host, last_port, paired_at) VALUES (x'${"ab".repeat(32)}', 'Telefon', '10.0.0.9', 5000, 7)",
        )
        openStore(dir.toString()) { 42 }.use { store ->
            val peer = store.peers().single()
            assertEquals("Telefon", peer.name)
            // The migrated peer is expected to have trusted = 1 and trust_epoch = 1, so a peer
            // paired under version 1 stays trusted.
            assertEquals(1L, peer.trusted)
            assertEquals(1L, peer.trust_epoch)
            // The tables of versions 3 and 4 exist and work.
            store.transfers.importLegacy("desktop:1", TransferDirection.RECEIVE, "Telefon", 9, TransferStats(2, 1, 0, 30))
            assertEquals(listOf(30L), store.transfers.legacy().map { it.bytes })
            assertTrue(store.transfers.drafts().isEmpty())
            assertTrue(store.transfers.all().isEmpty())
        }
        // A second open, without the extra argument, must still see the one peer.
        openStore(dir.toString()).use { assertEquals(1, it.peers().size) }
    }

    @Test
    fun `a database newer than the schema is refused`() {
        // Version 5 is above the 4 this store migrates to.
        val dir = database(5, "CREATE TABLE other (id INTEGER)")
        assertFailsWith<IllegalArgumentException> { openStore(dir.toString()) }
    }
}
