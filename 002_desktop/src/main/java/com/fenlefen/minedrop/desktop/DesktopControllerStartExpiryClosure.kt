package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Checks once a second whether the pairing offer is still available and clears it from the state otherwise.
 */
internal class DesktopControllerStartExpiryClosure(
    private val controller: DesktopController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Stops once the scope is cancelled, and delay also throws on cancellation.
        while (scope.isActive) {
            // Waiting before the first check means a fresh offer is never cleared in its first
            // second.
            delay(1_000)
            // Treats a missing offer the same as an unavailable one and drops the QR image, which
            // is then no longer available.
            if (controller.offer?.available != true) controller.mutable.update { it.copy(qrPng = null, qrAvailable = false) }
        }
    }
}
