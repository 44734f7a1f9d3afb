/*
 * Opens the store rooted at the controller's files directory, passing that path as a string; the
 * coroutine scope argument is ignored.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.openStore

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerStartOpenStoreClosure(
    private val desktop: DesktopController,
) : suspend (CoroutineScope) -> Store {
    override suspend fun invoke(scope: CoroutineScope): Store = openStore(desktop.files.directory.toString())
}
