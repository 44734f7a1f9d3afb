/*
 * Verifies a pending first connection: a guard coroutine starts first, the local challenge
 * comparison and remote step run concurrently, and the shared confirmed flag is set only once both
 * finish; the guard is cancelled and joined on every exit.
 */
package com.fenlefen.minedrop.session

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class PendingFirstConnectionVerifyCompletedClosure(
  private val confirmed: AtomicBoolean,
  private val connection: PendingFirstConnection,
  private val compare: suspend (PairingChallenge) -> Boolean,
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    coroutineScope {
      // UNDISPATCHED runs the guard up to its first suspension before the local and remote steps
      // start.
      val guard = launch(
        start = CoroutineStart.UNDISPATCHED,
        block = PendingFirstConnectionVerifyCompletedGuardClosure(confirmed, connection),
      )
      // The guard keeps running until both the local and the remote side have completed.
      try {
        val local = async(block = PendingFirstConnectionVerifyCompletedLocalClosure(compare, connection))
        val remote = async(block = PendingFirstConnectionVerifyCompletedRemoteClosure(connection))
        local.await()
        remote.await()
        confirmed.set(true)
      } finally {
        guard.cancelAndJoin()
      }
    }
    // Failures surface as exceptions, never as false.
    return true
  }
}
