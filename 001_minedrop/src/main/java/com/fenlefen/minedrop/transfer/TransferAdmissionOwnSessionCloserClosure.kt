/*
 * Ties a session's lifetime to a coroutine that does nothing but wait.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.SecureSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/** Waits until cancelled, then closes [session] and rethrows. */
internal class TransferAdmissionOwnSessionCloserClosure(
    private val session: SecureSession,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      awaitCancellation()
    } catch (e: Throwable) {
      // Since awaitCancellation never returns normally, this line is reached on every way the
      // coroutine ends.
      session.close()
      throw e
    }
  }
}
