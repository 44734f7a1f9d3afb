/*
 * Runs a transfer action so that a failure becomes an error string in the controller state instead
 * of escaping. The block runs, cancellation is rethrown, and any other exception is logged by
 * class name and mapped to a Turkish message for the user.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.session.DeviceUpdateRequired
import com.fenlefen.minedrop.transfer.ContentAccessException
import com.fenlefen.minedrop.transfer.NoAvailableContent
import com.fenlefen.minedrop.transfer.TransferResumeRejected
import com.fenlefen.minedrop.ui.resumeRejectionMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class DesktopTransferControllerPerformClosure(
    private val block: suspend () -> Unit,
    private val controller: DesktopTransferController,
) : suspend (CoroutineScope) -> Unit {
  // Runs the action and turns any failure except cancellation into a user-facing error message.
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      block()
    } catch (cancelled: CancellationException) {
      // Rethrowing keeps coroutine cancellation working; without this catch, the Exception branch
      // would swallow it and record an error.
      throw cancelled
    } catch (failure: Exception) {
      // Only the exception's class name goes to stderr, never its message.
      System.err.println(
          "MINEDROP_DESKTOP_ERROR stage=transfer_action detail=${failure::class.simpleName}")
      controller.mutable.update {
        it.copy(
            error = when (failure) {
              is DeviceUpdateRequired -> "Diğer cihazdaki MineDrop sürümünü güncelle."
              is TransferResumeRejected -> resumeRejectionMessage(failure.reason)
              is NoAvailableContent -> "Seçilen öğelere erişilemiyor. Dosyaları yeniden seç."
              is ContentAccessException -> "İçeriğe erişilemiyor. Dosyayı yeniden seç."
              else -> "İşlem tamamlanamadı. Seçimi ve cihaz bağlantısını kontrol et."
            },
        )
      }
    }
  }
}
