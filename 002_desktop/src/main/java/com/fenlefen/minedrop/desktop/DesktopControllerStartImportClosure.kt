/*
 * Imports the settings' recent list into the opened store through the controller, as a task the
 * controller runs in a coroutine scope.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.store.Store

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerStartImportClosure(
    private val controller: DesktopController,
    private val opened: Store,
    private val settings: DesktopState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.importLegacyHistory(opened, settings.recent)
    }
}
