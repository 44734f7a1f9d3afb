/*
 * Reads bundled resources through the current thread's context class loader and adapts them for
 * Compose. Fonts load their bytes under fonts/ only when needed, and SVG icon painters are
 * released once they leave composition.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Fails with an error naming the file when the resource is absent, and the stream is closed after
 * it has been read.
 */
internal fun assetBytes(file: String): ByteArray =
    (Thread.currentThread()
        .contextClassLoader
        .getResourceAsStream(file) ?: error("missing asset: $file"))
        .use { it.readBytes() }

fun assetFont(file: String, weight: FontWeight): Font = Font(
    identity = file,
    getData = { assetBytes("fonts/$file") },
    weight = weight
)

/**
 * Formats in the system default zone, so the same instant can print differently on machines in
 * other zones.
 */
fun formatFinishedAt(milliseconds: Long): String = DateTimeFormatter
    .ofPattern("dd.MM.yyyy HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(Instant.ofEpochMilli(milliseconds))

@Composable
fun assetPainter(icon: MineDropIcon): Painter = desktopIcon(icon.file, icon.size)

@Composable
fun desktopIcon(file: String, size: Int): Painter {
    // Keyed on file alone, so a new size for the same file reuses the old painter.
    val painter = remember(file) { DesktopSvgPainter(file, size) }
    DisposableEffect(painter) {
        onDispose {
            painter.close()
        }
    }
    return painter
}
