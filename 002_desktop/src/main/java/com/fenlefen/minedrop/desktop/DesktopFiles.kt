package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.TransferStats
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * The desktop's state folder: the store lives here, and the settings in `settings.properties`
 * (device name, destination, receiving on or off, listen port, host and the last ten receives).
 */
class DesktopFiles(val directory: Path) {
    /**
     * The settings file sits inside the state folder.
     */
    private val settings: Path = directory.resolve("settings.properties")

    /** Reads the saved settings; a first start gets the computer's name and `~/MineDrop`. */
    fun load(addresses: List<NetworkAddress>, destination: Path?, host: String?): DesktopState {
        val saved = Properties()
        // A missing file leaves every setting at its default. A directory at that path is treated
        // the same way.
        if (Files.isRegularFile(settings)) Files.newBufferedReader(settings).use(saved::load)
        // The saved name wins only if valid, else the computer name, else "MineDrop". Validation
        // sees the untrimmed value, and trimming comes after.
        val name = listOfNotNull(saved.getProperty("name"), computerName()).firstOrNull(::validDeviceName)?.trim() ?: "MineDrop"
        val savedHost = saved.getProperty("host")
        // Only slots 0 to 9 are read. A slot with no peer is skipped, so gaps close up while order
        // is kept.
        val recent = (0 until 10).mapNotNull { index ->
            val key = "recent.$index."
            val peer = saved.getProperty(key + "peer") ?: return@mapNotNull null
            // Absent counts default to 0 and completed to true. A malformed number throws
            // NumberFormatException and the whole load fails.
            ReceivedTransfer(
                peer,
                TransferStats(
                    saved.getProperty(key + "sent", "0").toInt(),
                    saved.getProperty(key + "skipped", "0").toInt(),
                    saved.getProperty(key + "failed", "0").toInt(),
                    saved.getProperty(key + "bytes", "0").toLong(),
                ),
                saved.getProperty(key + "finishedAt", "0").toLong(),
                saved.getProperty(key + "completed", "true").toBoolean(),
            )
        }
        // Destination order is the given path, then the saved one, then ~/MineDrop, always made
        // absolute and normalized. An unsaved listenPort is 0.
        return DesktopState(
            name = name,
            destination = (destination ?: saved.getProperty("destination")?.let(Path::of)
                ?: Path.of(System.getProperty("user.home"), "MineDrop")).toAbsolutePath().normalize(),
            addresses = addresses,
            // The same order refreshNetwork uses: a fixed host, the saved one while present, the first address.
            host = host ?: savedHost?.takeIf { saved -> addresses.any { it.host == saved } } ?: addresses.firstOrNull()?.host,
            listenPort = saved.getProperty("listenPort", "0").toInt(),
            recent = recent,
            receivingEnabled = saved.getProperty("receiving", "true").toBoolean(),
        )
    }

    /** Writes the settings to a temporary file first and then moves it into place. */
    fun save(state: DesktopState) {
        val values = Properties()
        values["name"] = state.name
        values["destination"] = state.destination.toString()
        values["receiving"] = state.receivingEnabled.toString()
        values["listenPort"] = state.listenPort.toString()
        // A null host writes no key, so the next load falls back to the first address.
        state.host?.let { values["host"] = it }
        // At most ten are written, matching the ten slots load reads.
        state.recent.take(10).forEachIndexed { index, transfer ->
            val key = "recent.$index."
            values[key + "peer"] = transfer.peerName
            values[key + "sent"] = transfer.stats.sent.toString()
            values[key + "skipped"] = transfer.stats.skipped.toString()
            values[key + "failed"] = transfer.stats.failed.toString()
            values[key + "bytes"] = transfer.stats.bytes.toString()
            values[key + "finishedAt"] = transfer.finishedAt.toString()
            values[key + "completed"] = transfer.completed.toString()
        }
        Files.createDirectories(directory)
        // The temporary file lives in the same directory so the atomic move stays on one file
        // system.
        val temporary = Files.createTempFile(directory, "settings", ".tmp")
        Files.newBufferedWriter(temporary).use { values.store(it, "MineDrop") }
        // With ATOMIC_MOVE a reader sees the old file or the new one, never a partial write. A
        // file system that cannot do this throws AtomicMoveNotSupportedException.
        Files.move(temporary, settings, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * Tries COMPUTERNAME, then HOSTNAME, then the local host lookup. A lookup failure gives null
     * instead of throwing.
     */
    private fun computerName(): String? =
        System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
}

/** Non-blank, at most 100 chars, at most 250 UTF-8 bytes trimmed, no control characters. */
internal fun validDeviceName(name: String): Boolean =
    name.isNotBlank() &&
        name.length <= 100 &&
        name.trim().encodeToByteArray().size <= 250 &&
        name.none { Character.isISOControl(it) }
