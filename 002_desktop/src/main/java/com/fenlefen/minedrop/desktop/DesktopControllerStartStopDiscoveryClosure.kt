/*
 * Stops the controller's discovery service, as a task the controller can launch in a coroutine
 * scope.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope

internal class DesktopControllerStartStopDiscoveryClosure(
    private val controller: DesktopController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.discoveryService.stop()
    }
}
