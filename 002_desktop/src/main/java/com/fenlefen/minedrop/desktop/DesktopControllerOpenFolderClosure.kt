/*
 * Opens the current destination folder in the platform's file manager, creating it first if
 * needed.
 */
package com.fenlefen.minedrop.desktop

import java.awt.Desktop
import java.nio.file.Files

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerOpenFolderClosure(
    private val controller: DesktopController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Desktop.open rejects a missing path, so the folder must exist before it is opened.
        Files.createDirectories(controller.mutable.value.destination)
        Desktop.getDesktop().open(controller.mutable.value.destination.toFile())
    }
}
