/*
 * Wraps a pasted value as a link or as text through the backend's inline access and appends the
 * result to the controller's selections.
 */
package com.fenlefen.minedrop.desktop

import kotlinx.coroutines.flow.update

internal class DesktopTransferControllerAddTextClosure(
    private val link: Boolean,
    private val controller: DesktopTransferController,
    private val value: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    val selected =
        if (link) controller.backend.inlineAccess.link(value)
        else controller.backend.inlineAccess.text(value)
    controller.mutable.update {
      it.copy(
          selections = it.selections + selected,
      )
    }
  }
}
