package com.fenlefen.minedrop.transfer

/** Forwards each progress update of a send to the coordinator under the transfer id. */
internal class DefaultTransferCoordinatorSendProgressClosure(
  private val coordinator: DefaultTransferCoordinator,
  private val id: String,
) : suspend (TransferProgress) -> Unit {
  /**
   * Each update is tagged with the id captured when this closure was made, never one taken from
   * the progress value.
   */
  override suspend fun invoke(transferProgress: TransferProgress) {
    // No filtering or throttling happens here; every update reaches the coordinator.
    coordinator.progress(id, transferProgress)
  }
}
