/*
 * Runs a handshake under config.handshakeMs, wrapping timeouts and other failures as
 * TransportException.
 */
package com.fenlefen.minedrop.session

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

suspend fun <T> withHandshakeTimeout(
    config: SessionConfig,
    block: suspend () -> T,
): T = try {
    withTimeout(config.handshakeMs) { block() }
} catch (timeout: TimeoutCancellationException) {
    // Caught before its supertype CancellationException; otherwise a timeout would escape
    // unwrapped.
    throw TransportException("handshake timed out", timeout)
} catch (error: CancellationException) {
    throw error
} catch (error: TransportException) {
    // Already wrapped, so it passes through unchanged.
    throw error
} catch (error: Exception) {
    throw TransportException("handshake failed", error)
}
