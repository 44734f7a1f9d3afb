/*
 * Runs a session listener beside an expiry job, then tears down in a fixed order: cancel expiry,
 * stop discovery, detach and close the coordinator, close listener and store, then publish
 * STOPPED. A listener Exception is reported and handled as a normal end, while cancellation and
 * any other Throwable are rethrown after the same cleanup. If a cleanup step fails, its own error
 * is thrown and the state is left unmarked.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.Listener
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.transfer.DefaultTransferCoordinator
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal class DesktopControllerStartReceiverClosure(
    private val active: Listener,
    private val controller: DesktopController,
    private val general: DefaultTransferCoordinator,
    private val opened: Store,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Runs the listener, then shuts down, closes the coordinator and releases the store;
     * the receiver is marked stopped only once that cleanup succeeded.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Launched as a child of scope, so every exit path cancels it; otherwise it would outlive
        // the listener.
        val expiry = scope.launch(block = DesktopControllerStartExpiryClosure(controller))
        try {
            active.run()
        } catch (cancelled: CancellationException) {
            return abortAfter(expiry, cancelled)
        } catch (failure: Exception) {
            // If reporting itself throws, that failure replaces the listener error and takes the
            // abort path.
            try { controller.report("listener", failure, "Alıcı durdu. Ağ bağlantını kontrol edip yeniden başlat.") } catch (failure: Throwable) {
                return abortAfter(expiry, failure)
            }
            return finishAfterListener(expiry)
        } catch (failure: Throwable) {
            return abortAfter(expiry, failure)
        }
        finishAfterListener(expiry)
    }

    private suspend fun abortAfter(expiry: Job, pending: Throwable): Nothing {
        expiry.cancel()
        // NonCancellable lets discovery stop even when this coroutine is already cancelled; if it
        // fails, a coordinator close error takes precedence over the shutdown error.
        try { withContext(NonCancellable, DesktopControllerStartStopDiscoveryClosure(controller)) } catch (shutdown: Throwable) {
            val closeError = closeCoordinator()
            releaseStore()
            throw closeError ?: shutdown
        }
        val closeError = closeCoordinator()
        if (closeError != null) { releaseStore(); throw closeError }
        releaseStore()
        markStopped()
        // Rethrown only after cleanup succeeded, so a cancellation still reaches the caller.
        throw pending
    }

    private suspend fun finishAfterListener(expiry: Job) {
        expiry.cancel()
        try { withContext(NonCancellable, DesktopControllerStartStopDiscoveryClosure(controller)) } catch (failure: Throwable) {
            val closeError = closeCoordinator()
            releaseStore()
            throw closeError ?: failure
        }
        val closeError = closeCoordinator()
        if (closeError != null) { releaseStore(); throw closeError }
        releaseStore()
        markStopped()
    }

    private suspend fun closeCoordinator(): Throwable? {
        controller.advertised = null
        // Clears the slot only while it still holds this coordinator, so a newer one is left in
        // place.
        controller.coordinator.compareAndSet(general, null)
        // The close error is returned, not thrown, so releaseStore still runs before the caller
        // rethrows it.
        return runCatching { general.close() }.exceptionOrNull()
    }

    private fun releaseStore() {
        controller.activeStore = null
        // The finally block closes the store even when closing the listener throws.
        try { active.close() } finally { opened.close() }
    }

    private fun markStopped() {
        controller.mutable.update {
            it.copy(
                phase = ReceiverPhase.STOPPED,
                port = null,
                qrPng = null,
                qrAvailable = false,
                peerName = null,
            )
        }
        controller.marker("STOPPED")
    }
}
