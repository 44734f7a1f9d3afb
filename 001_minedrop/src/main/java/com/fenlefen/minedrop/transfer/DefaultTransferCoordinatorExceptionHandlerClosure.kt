/*
 * A coroutine exception handler: each uncaught throwable overwrites the coordinator's error value,
 * so only the latest failure is kept, and the context argument is ignored.
 */
package com.fenlefen.minedrop.transfer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Publishes uncaught coroutine failures to the coordinator's error state. */
class DefaultTransferCoordinatorExceptionHandlerClosure(
  key: CoroutineExceptionHandler.Key,
  private val coordinator: DefaultTransferCoordinator,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
  override fun handleException(context: CoroutineContext, exception: Throwable) {
    coordinator.error.value = exception
  }
}
