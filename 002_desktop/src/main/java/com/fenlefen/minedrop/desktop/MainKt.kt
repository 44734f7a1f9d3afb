package com.fenlefen.minedrop.desktop

import androidx.compose.ui.window.application
import java.nio.file.Path

/**
 * Windows uses LOCALAPPDATA, Mac uses Application Support, others use XDG_DATA_HOME, each falling
 * back to a path under home.
 */
internal fun desktopStateDirectory(
    os: String = System.getProperty("os.name"),
    home: Path = Path.of(System.getProperty("user.home")),
    environment: Map<String, String> = System.getenv(),
): Path {
    return when {
        os.startsWith("Windows", ignoreCase = true) ->
            environment["LOCALAPPDATA"]?.let { Path.of(it).resolve("MineDrop") }
                ?: home.resolve("AppData/Local/MineDrop")
        os.contains("Mac", ignoreCase = true) ->
            home.resolve("Library/Application Support/MineDrop")
        else ->
            environment["XDG_DATA_HOME"]?.let { Path.of(it).resolve("MineDrop") }
                ?: home.resolve(".local/share/MineDrop")
    }
}
