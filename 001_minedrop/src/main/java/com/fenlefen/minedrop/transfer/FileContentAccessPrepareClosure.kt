/*
 * Builds a content manifest from selected paths by walking each one depth-first. Directories
 * become folder entries, and readable regular files become entries carrying a file reference and a
 * version. Symbolic links, special files and items that fail are recorded as unavailable instead
 * of aborting the selection. Cancellation is checked at every visited path and is always rethrown.
 */
package com.fenlefen.minedrop.transfer

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal class FileContentAccessPrepareClosure(
    private val kind: TransferContentKind,
    private val transferId: String,
    private val paths: List<Path>,
    private val access: FileContentAccess,
) : suspend (CoroutineScope) -> SelectedContent {
    override suspend fun invoke(scope: CoroutineScope): SelectedContent {
        // Any kind outside these four fails with IllegalArgumentException before any path is read.
        require(kind in setOf(TransferContentKind.FILE, TransferContentKind.FOLDER, TransferContentKind.PHOTO, TransferContentKind.VIDEO)) { "unsupported file content kind" }
        val builder = ContentManifestBuilder(transferId)
        val context = currentCoroutineContext()
        for (selected in paths) {
            val path = selected.toAbsolutePath().normalize()
            try {
                if (Files.isSymbolicLink(path)) throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "selected source is a symbolic link")
                // Only the parent is resolved to its real path, so links among the ancestors are
                // followed while the item keeps its own name. A path with no parent is used as is.
                val canonical = path.parent?.toRealPath()?.resolve(path.fileName) ?: path
                visit(context, builder, access, kind, canonical, null)
            } catch (failure: Exception) {
                // Cancellation must escape so the coroutine stops. Any other failure marks this
                // selection unavailable, and the loop moves on to the next path.
                if (failure is CancellationException) throw failure
                builder.unavailable(path.fileName?.toString() ?: path.toString(), access.reason(failure))
            }
        }
        return builder.build()
    }
}

private fun visit(context: CoroutineContext, builder: ContentManifestBuilder, access: FileContentAccess, kind: TransferContentKind, path: Path, parentId: String?) {
    context.ensureActive()
    try {
        val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        if (attrs.isSymbolicLink || !attrs.isRegularFile && !attrs.isDirectory) throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "symbolic links and special files cannot be sent")
        if (attrs.isDirectory) {
            // Children are sorted by name so that entries come out in a stable order. The stream
            // is closed before recursion starts.
            val children = Files.newDirectoryStream(path).use { it.toList().sortedBy { child -> child.fileName.toString() } }
            val directory = builder.add(path.fileName.toString(), TransferContentKind.FOLDER, 0L, parentId = parentId)
            // Each child nests under the new folder's id. A child's failure is caught inside its
            // own visit, so its siblings are still listed.
            children.forEach { visit(context, builder, access, kind, it, directory.id) }
        } else {
            // Opening without following links verifies the file is readable before it is listed.
            FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).close()
            val reference = ContentReference("file:" + path, access.version(attrs))
            // Files under a FOLDER selection become FILE entries, while PHOTO or VIDEO is kept,
            // e.g. the files in a selected photo folder stay PHOTO.
            val entryKind = if (kind == TransferContentKind.FOLDER) TransferContentKind.FILE else kind
            builder.add(path.fileName.toString(), entryKind, attrs.size(), reference, parentId, Files.probeContentType(path))
        }
    } catch (failure: Exception) {
        if (failure is CancellationException) throw failure
        // The name falls back to the whole path when there is no file name, as for a root.
        builder.unavailable(path.fileName?.toString() ?: path.toString(), access.reason(failure))
    }
}
