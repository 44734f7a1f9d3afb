/*
 * Works as a watchdog. It first sleeps idleMs, then sleeps whatever is left of an interval
 * measured from the last progressedAt. For example, with idleMs 10000 and progress 4000 ms ago, it
 * sleeps another 6000 ms. When a full interval passes without progress, it shuts the session down
 * with a TransportException and returns.
 */
package com.fenlefen.minedrop.session

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * A frame TCP has not accepted within one idle interval closes the stalled connection.
 */
internal class SecureSessionWriteMessageDeadlineClosure(
  private val session: SecureSession,
  private val progressedAt: AtomicLong,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    var remaining = session.config.idleMs
    while (scope.isActive) {
      delay(remaining)
      remaining = session.config.idleMs - (session.config.clock() - progressedAt.get())
      if (remaining <= 0L) {
        session.shutdown(TransportException("TCP write timed out"))
        return
      }
    }
  }
}
