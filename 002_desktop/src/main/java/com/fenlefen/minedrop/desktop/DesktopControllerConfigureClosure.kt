/*
 * Persists one settings snapshot, fixed at construction, as a task the controller runs in a
 * coroutine scope.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Saves the settings while holding the settings write lock.
 */
internal class DesktopControllerConfigureClosure(
    private val controller: DesktopController,
    private val next: DesktopState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Other holders of settingsWrites wait until this save through controller.files finishes.
        controller.settingsWrites.withLock { controller.files.save(next) }
    }
}
