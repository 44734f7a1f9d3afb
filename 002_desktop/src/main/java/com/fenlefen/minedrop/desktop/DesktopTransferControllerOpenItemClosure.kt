/*
 * Opens a verified item from a receive job. It looks up the job, result and manifest entry in the
 * controller state, then resolves the saved path under the real destination directory, refusing
 * paths that escape it or pass through symbolic links. Text and link items become an in-app
 * preview; other files are revealed through the desktop shell.
 */
package com.fenlefen.minedrop.desktop

import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferDirection
import com.fenlefen.minedrop.transfer.TransferItemStatus
import com.fenlefen.minedrop.ui.TextPreview
import java.awt.Desktop
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.update

internal class DesktopTransferControllerOpenItemClosure(
    private val controller: DesktopTransferController,
    private val jobId: String,
    private val entryId: String,
) : suspend () -> Unit {
  override suspend fun invoke() {
    // Each lookup uses first and require, so a missing job, result or entry, a wrong direction or
    // an unverified status throws to the caller.
    val item = controller.mutable.value.jobs.first { it.job.id == jobId }
    require(item.job.direction == TransferDirection.RECEIVE)
    val result = item.job.results.first { it.entryId == entryId }
    require(result.status == TransferItemStatus.VERIFIED)
    // toRealPath resolves links in the destination itself, so startsWith compares against its real
    // location; a savedPath such as ../x normalizes outside base and fails the require.
    val base = Path.of(checkNotNull(item.destination)).toRealPath()
    val path =
        base.resolve(checkNotNull(result.savedPath)).normalize().also {
          require(it.startsWith(base))
        }
    // Refuse to follow any symbolic link between the destination and the received file.
    var component = base
    for (part in base.relativize(path)) {
      component = component.resolve(part)
      require(!Files.isSymbolicLink(component)) { "received path changed" }
    }
    val entry = item.job.manifest.entries.first { it.id == entryId }
    if (entry.kind == TransferContentKind.TEXT || entry.kind == TransferContentKind.LINK) {
      // Read one byte past the preview limit to detect truncation.
      val bytes = Files.newInputStream(path).use { it.readNBytes(65537) }
      controller.mutable.update {
        it.copy(
            textPreview =
                TextPreview(
                    title = entry.relativePath,
                    value = bytes.copyOf(minOf(bytes.size, 65536)).decodeToString(),
                    link = entry.kind == TransferContentKind.LINK,
                    truncated = bytes.size > 65536,
                ),
        )
      }
    } else if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
      Desktop.getDesktop().browseFileDirectory(path.toFile())
    } else {
      Desktop.getDesktop().open(path.parent.toFile())
    }
  }
}
