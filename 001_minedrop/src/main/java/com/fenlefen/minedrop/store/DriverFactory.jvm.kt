package com.fenlefen.minedrop.store

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

import kotlin.time.Clock

/**
 * Opens the app's SQLite store. On POSIX file systems the directory is created as
 * rwx------ and the database file kept at rw-------; the connection uses WAL mode,
 * foreign-key enforcement and a busy timeout. Databases newer than the supported
 * schema are rejected; older ones are created or migrated in one transaction.
 */
fun openStore(
    stateDir: String,
    clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
): Store {
    val directory = Path.of(stateDir).toAbsolutePath()
    val posix = FileSystems.getDefault().supportedFileAttributeViews().contains("posix")
    if (posix) {
        Files.createDirectories(
            directory,
            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
        )
    } else {
        Files.createDirectories(directory)
    }
    val file = directory.resolve("minedrop.db")
    // With NOFOLLOW_LINKS a symlink counts as existing even if dangling, so it is not created here
    // and the regular-file check below rejects it.
    if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
        if (posix) {
            Files.createFile(
                file,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            )
        } else {
            Files.createFile(file)
        }
    }
    require(Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
        "database must be a regular file"
    }
    if (posix) {
        // createFile sets the mode only on new files, so an existing database is narrowed back to
        // owner read/write here.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"))
    }
    val driver = JdbcSqliteDriver(
        url = "jdbc:sqlite:$file",
        properties = Properties().apply {
            put("foreign_keys", "true")
            put("busy_timeout", "5000")
            put("journal_mode", "WAL")
        },
    )
    try {
        // A fresh SQLite file reports user_version 0, which selects full schema creation below.
        val version = driver.executeQuery(null, "PRAGMA user_version", { cursor ->
            cursor.next()
            QueryResult.Value(cursor.getLong(0)!!)
        }, 0).value
        require(version <= MineDropDb.Schema.version) {
            "database version $version is newer than supported"
        }
        if (version < MineDropDb.Schema.version) {
            // create/migrate and the version bump share one transaction.
            MineDropDb(driver).transaction {
                if (version == 0L) {
                    MineDropDb.Schema.create(driver)
                } else {
                    MineDropDb.Schema.migrate(driver, version, MineDropDb.Schema.version)
                }
                driver.execute(null, "PRAGMA user_version = ${MineDropDb.Schema.version}", 0)
            }
        }
        return Store(driver, clock)
    } catch (failure: Throwable) {
        driver.close()
        throw failure
    }
}
