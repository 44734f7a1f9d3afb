/*
 * Receives the files of one manifest into a destination directory. Chunks are written into
 * per-entry partial files, and each fully checked file is published under a name that does not
 * collide with any other. Every step is recorded in the store's transfer journal so that a later
 * run can resume. authorize may bind a receive approval to the canonical destination, and prepare
 * must run before any other work: it resolves the root, begins or resumes the journal job and
 * reconciles each entry. After that come writeChunk and complete per file, and finally results.
 * Every relative path goes through safePath, and the paths map caches allocated names for prepare,
 * allocateEntry and complete.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.device.DeviceIdentity
import com.fenlefen.minedrop.store.Store
import com.fenlefen.minedrop.store.Transfer_entry
import com.fenlefen.minedrop.wire.TransferBinding
import com.fenlefen.minedrop.wire.TransferChunkCheckpoint
import com.fenlefen.minedrop.wire.TransferEntryState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.text.Normalizer
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/** A confined, durable filesystem sink for one manifest-bound transfer. */
@OptIn(ExperimentalStdlibApi::class)
class FileTransferSink(
    destination: Path,
    override val manifest: TransferManifest,
    override val sender: DeviceIdentity,
    store: Store,
) : TransferSink {

    /**
     * Absolute and normalized but not resolved through links; prepare keeps the resolved real path
     * separately in root.
     */
    private val destination = destination.toAbsolutePath().normalize()
    private val journal = store.transfers
    private val byId = manifest.entries.associateBy { it.id }
    /**
     * Lets allocateEntry find a parent folder's entry from the parent part of a child's
     * relativePath.
     */
    private val byPath = manifest.entries.associateBy { it.relativePath }
    /**
     * Entry id to allocated relative path under root. It is seeded from the journal in prepare so
     * a resumed transfer keeps earlier names.
     */
    private val paths = mutableMapOf<String, String>()
    /**
     * Set by prepare, or by cancel when no prepare ran; base() refuses to work while it is null.
     */
    private var root: Path? = null
    private var jobId: Long? = null
    /**
     * Job folder name relative to root; every entry path is allocated beneath it.
     */
    private var directory: String? = null
    /**
     * Set only by authorize. When present it is validated again before each chunk write and before
     * publishing a completed file.
     */
    private var permission: ApprovedTransfer? = null
    /**
     * Read buffer size used when hashing a whole file in matches.
     */
    private val ioSize = 1024 * 1024

    /**
     * The canonical form resolves links in the nearest existing ancestor, so it can be computed
     * before the destination exists.
     */
    override suspend fun location(): String = io { destination.canonicalDestination().toString() }

    /**
     * Both sides go through canonicalDestination, so an approval naming a symlinked or
     * un-normalized parent of the same directory still matches.
     */
    override suspend fun authorize(approved: ApprovedTransfer) = io {
        require(approved.direction == TransferDirection.RECEIVE) { "receive permission required" }
        approved.validate(sender, manifest)
        checkNotNull(approved.destination) { "receive permission has no destination" }
        require(Paths.get(approved.destination).canonicalDestination() == destination.canonicalDestination())
        { "receive destination differs from approval" }
        permission = approved
    }

    /**
     * Order matters: root must be set before base() is used, jobId before allocateDirectory
     * records the directory, and directory before allocateEntry places top-level entries.
     */
    override suspend fun prepare(): List<TransferEntryState> = io {
        // A destination that is a symbolic link or a non-directory is refused; a missing one is
        // created.
        if (Files.isSymbolicLink(destination) || (Files.exists(destination, LinkOption.NOFOLLOW_LINKS) &&
            !Files.isDirectory(destination, LinkOption.NOFOLLOW_LINKS))) {
            throw IOException("invalid receive directory")
        }
        Files.createDirectories(destination)
        root = destination.toRealPath()
        val job = journal.begin(manifest, sender, TransferDirection.RECEIVE, base().toString())
        jobId = job.id
        // On resume the journal's directory is reused; only a new job allocates one.
        directory = job.directory ?: allocateDirectory(job.id)
        ensureDirectory(checkNotNull(directory))
        journal.entries(job.id).forEach { stored -> stored.saved_path?.let { paths[stored.entry_id] = it } }
        // A completed job keeps its state; any other job goes back to transferring.
        if (job.state != TransferJobState.COMPLETED.name) journal.state(job.id, TransferJobState.TRANSFERRING)
        // The approval is recorded only after every entry has been reconciled, and only if
        // authorize ran.
        manifest.entries.map { entry -> prepareEntry(entry) }.also { permission?.let { journal.approve(job.id, it) } }
    }

    /**
     * Returns either a final result for the entry or the list of checkpointed chunks that are
     * still valid and can be skipped on resume.
     */
    private fun prepareEntry(entry: TransferEntry): TransferEntryState {
        var stored = journal.entry(id(), entry.id)
        // A VERIFIED entry is checked again on disk. A folder must still be a real directory; a
        // file must still be a regular file with the recorded size and digest. Otherwise its state
        // is reset and it is received again.
        if (stored.state == TransferItemStatus.VERIFIED.name) {
            val verifiedPath = stored.saved_path?.let { safePath(it) }
            val digest = stored.digest
            val verified = if (entry.kind == TransferContentKind.FOLDER) verifiedPath?.isDirectory(LinkOption.NOFOLLOW_LINKS) == true else
                verifiedPath != null && verifiedPath.isRegularFile(LinkOption.NOFOLLOW_LINKS) && digest != null &&
                verifiedPath.matches(stored.bytes, digest)
            if (verified) return TransferEntryState(entry.id, stored.result())
            if (entry.kind != TransferContentKind.FOLDER) deletePartial(entry.id)
            journal.state(id(), TransferJobState.TRANSFERRING)
            journal.reset(id(), entry.id, true)
            journal.clearChunks(id(), entry.id)
            paths.remove(entry.id)
            stored = journal.entry(id(), entry.id)
        }
        // Only a CORRUPT failure in a job that has not completed is retried; other failures return
        // their stored result unchanged.
        if (stored.state == TransferItemStatus.FAILED.name) {
            if (stored.failure == TransferFailure.CORRUPT.name &&
                journal[id()].state != TransferJobState.COMPLETED.name) {
                journal.reset(id(), entry.id)
                stored = journal.entry(id(), entry.id)
            } else return TransferEntryState(entry.id, stored.result())
        }
        try {
            var relativePath = allocateEntry(entry)
            // Folders carry no data, so they are created and recorded as verified with 0 bytes
            // right away.
            if (entry.kind == TransferContentKind.FOLDER) {
                ensureDirectory(relativePath)
                return TransferEntryState(
                    entry.id,
                    TransferItemResult(entry.id, TransferItemStatus.VERIFIED, 0L, relativePath).also {
                        journal.result(id(), it)
                    },
                )
            }
            // Covers a stop after complete staged the digest and published the file but before the
            // result was recorded. If the saved path already holds matching content, the recording
            // is finished instead of receiving the file again.
            if (stored.digest != null && Files.isRegularFile(safePath(relativePath), LinkOption.NOFOLLOW_LINKS) &&
                safePath(relativePath).matches(stored.bytes, stored.digest)) {
                return TransferEntryState(
                    entry.id,
                    TransferItemResult(entry.id, TransferItemStatus.VERIFIED, stored.bytes, relativePath).also {
                        journal.result(id(), it, stored.digest)
                        deletePartial(entry.id)
                        journal.clearChunks(id(), entry.id)
                    },
                )
            }
            // The saved path and the partial are the same file: drop the partial and allocate a new path.
            if (stored.digest != null && Files.exists(safePath(relativePath), LinkOption.NOFOLLOW_LINKS) &&
                Files.exists(partial(entry.id), LinkOption.NOFOLLOW_LINKS) &&
                Files.isSameFile(safePath(relativePath), partial(entry.id))) {
                deletePartial(entry.id)
                journal.clearChunks(id(), entry.id)
                journal.reset(id(), entry.id, true)
                paths.remove(entry.id)
                relativePath = allocateEntry(entry)
            }
            // Keeps a checkpoint only if its bytes, re-read from the partial file, still hash to
            // the recorded digest. With a known size, every chunk must be full except the last:
            // for a total of 2.5 chunks, index 2 must hold half a chunk and index 3 is dropped.
            // Rejected checkpoints are removed from the journal.
            val chunks = journal.chunks(id(), entry.id).filter { chunk ->
                val sizeMatches = entry.size ?.let { total ->
                    val offset = chunk.index.toLong() * CHUNK_SIZE
                    offset < total && chunk.size ==
                        minOf(CHUNK_SIZE.toLong(), total - offset).toInt()
                } ?: true
                val okay = sizeMatches && readChunk(entry.id, chunk.index, chunk.size)?.let { Blake2b.hash256(it).toHexString() == chunk.digest } == true
                if (!okay) journal.removeChunk(id(), entry.id, chunk.index)
                okay
            }
            val partial = partial(entry.id)
            // Cuts off anything written past the end of the furthest valid chunk, or everything
            // when none remain. Earlier gaps keep their length but have no checkpoint.
            if (Files.exists(partial, LinkOption.NOFOLLOW_LINKS)) {
                FileChannel.open(
                    partial,
                    StandardOpenOption.WRITE,
                    LinkOption.NOFOLLOW_LINKS,
                ).use { channel -> channel.truncate(chunks.maxOfOrNull { it.index.toLong() * CHUNK_SIZE + it.size } ?: 0L) }
            }
            // For an entry of unknown size this is null and the space check is skipped.
            val remaining = entry.size ?.let { it - chunks.sumOf { checkpoint -> checkpoint.size.toLong() } }
            if (remaining != null && remaining > 0L &&
                remaining > maxOf(availableTransferSpace(base()) - SPACE_RESERVE, 0L)) {
                return TransferEntryState(entry.id, failEntry(entry.id, TransferFailure.NO_SPACE))
            }
            return TransferEntryState(entry.id, chunks)
        } catch (_: IOException) {
            return TransferEntryState(entry.id, failEntry(entry.id, storageReason()))
        }
    }

    /**
     * The checkpoint is journaled only after the data has been forced to storage. prepare still
     * re-reads and re-hashes every checkpoint before trusting it.
     */
    override suspend fun writeChunk(entryId: String, index: Int, data: ByteArray, digest: ByteArray): Unit = io {
        permission?.validate(sender, manifest)
        val entry = fileEntry(entryId)
        // The digest must be 256 bits, the same length that Blake2b.hash256 produces in prepare's
        // check.
        require(index in 0 until Int.MAX_VALUE && data.isNotEmpty() && data.size <= CHUNK_SIZE && digest.size == 32)
        { "invalid transfer chunk" }
        val offset = index.toLong() * CHUNK_SIZE
        // With size CHUNK_SIZE + 10, index 1 may carry at most 10 bytes and index 2 is rejected.
        // An unknown size allows any offset.
        require(entry.size == null || offset < entry.size && data.size.toLong() <= entry.size - offset)
        { "chunk exceeds manifest" }
        if (availableTransferSpace(base()) < SPACE_RESERVE + data.size) {
            throw TransferStorageException(TransferFailure.NO_SPACE, "receive disk is full")
        }
        ensureDirectory(partialDirectory())
        FileChannel.open(
            partial(entryId),
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val bytes = ByteBuffer.wrap(data)
            var position = offset
            // A positional write may store fewer bytes than asked, so the loop continues from the
            // new position. A zero result throws rather than spinning.
            while (bytes.hasRemaining()) {
                val written = channel.write(bytes, position)
                if (written <= 0) throw IOException("chunk write made no progress")
                position += written
            }
            channel.force(false)
        }
        journal.chunk(id(), entryId, TransferChunkCheckpoint(index, data.size, digest.toHexString()))
        journal.reset(id(), entryId)
    }

    /**
     * Checks the whole partial file against the sender's size and digest, then publishes it under
     * the entry's allocated path. The journal ends with a VERIFIED result.
     */
    override suspend fun complete(
        entryId: String,
        size: Long,
        digest: ByteArray,
    ): TransferItemResult = io {
        val entry = fileEntry(entryId)
        require(size >= 0 && digest.size == 32 && entry.size?.let { it == size } != false) { "completion does not match manifest" }
        ensureDirectory(partialDirectory())
        val source = partial(entryId)
        // A zero-byte entry may arrive with no chunks, so its empty partial is created here before
        // verification.
        if (!Files.exists(source, LinkOption.NOFOLLOW_LINKS) && size == 0L) {
            FileChannel.open(source, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).close()
        }
        // A mismatch fails the entry as CORRUPT; failEntry deletes the partial, and a later
        // prepare may retry it.
        if (!source.isRegularFile(LinkOption.NOFOLLOW_LINKS) || !source.matches(size, digest)) {
            return@io failEntry(entryId, TransferFailure.CORRUPT)
        }
        // force(true) also flushes file metadata before the file is moved into place.
        FileChannel.open(source, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { it.force(true) }
        // The digest is staged before publishing, so prepare can recognise a file that was
        // published but not yet recorded.
        journal.stageDigest(id(), entryId, size, digest)
        permission?.validate(sender, manifest)
        // Throws if prepare did not allocate a path for this entry.
        var relativePath = paths.getValue(entryId)
        while (true) {
            val target = safePath(relativePath)
            try {
                publishTransferFile(source, target)
                break
            } catch (_: FileAlreadyExistsException) {
                paths.remove(entryId)
                journal.reset(id(), entryId, true)
                relativePath = allocateEntry(entry)
                journal.stageDigest(id(), entryId, size, digest)
            }
        }
        val result = TransferItemResult(entryId, TransferItemStatus.VERIFIED, size, relativePath)
        journal.result(id(), result, digest)
        deletePartial(entryId)
        journal.clearChunks(id(), entryId)
        result
    }

    override suspend fun fail(entryId: String, reason: TransferFailure): TransferItemResult =
        io { failEntry(entryId, reason) }

    /**
     * Fails without changing the job state unless the journal holds one result for each manifest
     * entry.
     */
    override suspend fun results(): List<TransferItemResult> = io {
        val results = journal.results(id())
        check(results.size == manifest.entries.size) { "transfer has unfinished entries" }
        journal.state(id(), TransferJobState.COMPLETED)
        results
    }

    /**
     * Does nothing before prepare. A completed job, or one paused by the user, keeps its state;
     * otherwise the pause is recorded as a network pause.
     */
    override suspend fun pause(): Unit = io {
        jobId?.let {
            if (journal[it].state != TransferJobState.COMPLETED.name &&
                journal[it].pause_reason != "USER") {
                journal.state(it, TransferJobState.PAUSED, TransferPauseReason.NETWORK)
            }
        }
    }

    /**
     * May run without prepare. In that case the stored job for this sender and transfer id is
     * adopted, but only if its manifest digest matches and the destination still resolves to the
     * recorded root. Then partial files and checkpoints of unverified file entries are removed.
     * Verified files and folders stay on disk.
     */
    override suspend fun cancel(): Unit = io {
        val activeJobId = jobId ?: run {
            val stored = journal.find(sender, TransferDirection.RECEIVE, manifest.transferId) ?: return@io
            require(stored.manifest_digest == TransferBinding.of(manifest).manifestDigest)
            { "cancel manifest differs from stored transfer" }
            // When the destination is gone there are no partial files to remove, so only the state
            // is recorded.
            if (!Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                journal.state(stored.id, TransferJobState.CANCELLED)
                return@io
            }
            val stableRoot = destination.toRealPath()
            require(stableRoot.toString() == stored.destination_root &&
                !Files.isSymbolicLink(destination)) { "cancel destination changed" }
            root = stableRoot
            jobId = stored.id
            stored.id
        }
        manifest.entries.filter { it.kind != TransferContentKind.FOLDER &&
            journal.entry(activeJobId, it.id).state != TransferItemStatus.VERIFIED.name }
            .forEach { deletePartial(it.id); journal.clearChunks(activeJobId, it.id) }
        journal.state(activeJobId, TransferJobState.CANCELLED)
    }

    private fun allocateDirectory(job: Long): String {
        // The first 8 hash bytes give 16 hex characters derived from the sender key and the
        // manifest digest. The same sender and manifest therefore start from the same folder name.
        val prefix = "MineDrop-" + Blake2b.hash256(sender.staticPublic +
            TransferBinding.of(manifest).manifestDigest.encodeToByteArray()).copyOfRange(0, 8).toHexString()
        var candidate = prefix
        var number = 1
        while (true) {
            // createDirectory fails if the name exists, so a taken name moves to suffix 1, 2 and
            // so on until creation succeeds.
            try {
                createDirectory(safePath(candidate))
                return journal.directory(job, candidate)
            } catch (_: FileAlreadyExistsException) {
                candidate = SafeName.withSuffix(prefix, number++)
            }
        }
    }

    /**
     * Parent folders are allocated first, recursively through their own manifest entries; getValue
     * throws if the manifest has no entry for a parent. Top-level entries go into the job
     * directory.
     */
    private fun allocateEntry(entry: TransferEntry): String = paths[entry.id] ?: run {
        val parent = entry.relativePath.substringBeforeLast('/', "")
            .takeIf { it.isNotEmpty() }?.let { allocateEntry(byPath.getValue(it)) } ?: checkNotNull(directory)
        ensureDirectory(parent)
        val name = SafeName.file(entry.relativePath.substringAfterLast('/'))
        // Names are compared after NFC normalization and lowercasing, so "Photo.JPG" and
        // "photo.jpg" never receive the same path.
        val used = paths.values.map(::pathKey).toSet()
        var number = 1
        var candidate = "$parent/$name"
        while (pathKey(candidate) in used || safePath(candidate).exists(LinkOption.NOFOLLOW_LINKS)) {
            candidate = "$parent/${SafeName.withSuffix(name, number++)}"
        }
        // Folders are created right away; file names are only reserved here, and complete handles
        // a later clash.
        if (entry.kind == TransferContentKind.FOLDER) {
            while (true) {
                try { createDirectory(safePath(candidate)); break }
                catch (_: FileAlreadyExistsException) { candidate = "$parent/${SafeName.withSuffix(name, number++)}" }
            }
        }
        // The journal's returned path is cached so later calls reuse it.
        journal.path(id(), entry.id, candidate).also { paths[entry.id] = it }
    }

    /**
     * Throws for an id not in the manifest. The result is recorded as FAILED with 0 bytes after
     * file data and checkpoints are dropped.
     */
    private fun failEntry(entryId: String, reason: TransferFailure): TransferItemResult {
        val entry = byId[entryId] ?: error("unknown transfer entry")
        if (entry.kind != TransferContentKind.FOLDER) deletePartial(entryId)
        journal.clearChunks(id(), entryId)
        return TransferItemResult(entryId, TransferItemStatus.FAILED, 0L, failure = reason).also {
            journal.result(id(), it)
        }
    }

    /**
     * Returns null when the partial is missing or ends before the chunk does; prepare then
     * discards that checkpoint.
     */
    private fun readChunk(entryId: String, index: Int, size: Int): ByteArray? {
        val source = partial(entryId)
        if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) return null
        return FileChannel.open(source, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val offset = index.toLong() * CHUNK_SIZE
            if (channel.size() < offset + size) return@use null
            val result = ByteArray(size)
            val buffer = ByteBuffer.wrap(result)
            var position = offset
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer, position)
                if (read < 0) return@use null
                if (read == 0) throw IOException("partial read made no progress")
                position += read
            }
            result
        }
    }

    /**
     * The size check avoids hashing a file of the wrong length. The file is streamed in ioSize
     * blocks, and only a short final block is copied.
     */
    private fun Path.matches(size: Long, digest: ByteArray): Boolean {
        if (Files.size(this) != size) return false
        FileChannel.open(this, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            Blake2b256Stream().use { hash ->
                val array = ByteArray(ioSize)
                val buffer = ByteBuffer.wrap(array)
                while (true) {
                    buffer.clear()
                    val read = channel.read(buffer)
                    if (read < 0) break
                    if (read == 0) throw IOException("verification read made no progress")
                    // Only the bytes actually read are hashed; a short block is copied to its read
                    // length first.
                    hash.update(if (read == array.size) array else array.copyOf(read))
                }
                return hash.finish().contentEquals(digest)
            }
        }
    }

    private fun partialDirectory(): String = ".minedrop-transfer/${id()}"

    /**
     * Hashing the entry id gives a fixed-length hex file name, whatever characters the id
     * contains.
     */
    private fun partial(entryId: String): Path =
        safePath("${partialDirectory()}/${Blake2b.hash256(entryId.encodeToByteArray()).toHexString()}.part")

    private fun deletePartial(entryId: String) {
        val source = partial(entryId)
        if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) Files.delete(source)
    }

    /**
     * Both throw IllegalStateException until prepare or cancel has set root and jobId.
     */
    private fun base(): Path = checkNotNull(root) { "receive sink is not prepared" }
    private fun id(): Long = checkNotNull(jobId) { "receive sink is not prepared" }

    private fun fileEntry(entryId: String): TransferEntry = checkNotNull(byId[entryId]).also {
        require(it.kind != TransferContentKind.FOLDER) { "folder cannot carry data" }
    }

    private fun pathKey(path: String) =
        Normalizer.normalize(path, Normalizer.Form.NFC).lowercase()

    /**
     * Walks up to the nearest existing ancestor, resolves it to its real path, then appends the
     * missing names in order. If link is a symbolic link and new/x do not exist, /a/link/new/x
     * becomes realpath(/a/link)/new/x.
     */
    private fun Path.canonicalDestination(): Path {
        var existing = toAbsolutePath().normalize()
        val missing = mutableListOf<String>()
        while (!Files.exists(existing, LinkOption.NOFOLLOW_LINKS)) {
            missing.add(existing.fileName.toString())
            existing = existing.parent ?: throw IOException("receive destination has no existing parent")
        }
        var canonical = existing.toRealPath()
        missing.asReversed().forEach { canonical = canonical.resolve(it) }
        return canonical
    }

    /**
     * Rejects absolute paths, "." or ".." parts and backslashes, and confirms root is still its
     * own real path. Every component is then walked: none may be a symbolic link, and each
     * existing one except the last must be a directory. The returned path need not exist.
     */
    private fun safePath(relativePath: String): Path {
        val relative = Paths.get(relativePath)
        if (relative.isAbsolute || relative.any { it.toString() == "." || it.toString() == ".." } ||
            '\\' in relativePath) {
            throw IOException("unsafe receive path")
        }
        val base = base()
        if (Files.isSymbolicLink(base) || base.toRealPath() != base) throw IOException("receive root changed")
        var current = base
        relative.forEach { part ->
            current = current.resolve(part.toString())
            if (Files.isSymbolicLink(current)) throw IOException("receive path contains a symbolic link")
            if (current != base.resolve(relative) && Files.exists(current, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("receive parent is not a directory")
            }
        }
        if (!current.normalize().startsWith(base)) throw IOException("receive path escapes destination")
        return current
    }

    /**
     * Creates each missing component with createDirectory, then requires each one to be a real
     * directory and not a link.
     */
    private fun ensureDirectory(relative: String) {
        val target = safePath(relative)
        var current = base()
        base().relativize(target).forEach { part ->
            current = current.resolve(part.toString())
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) createDirectory(current)
            if (!current.isDirectory(LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(current)) {
                throw IOException("unsafe receive directory")
            }
        }
    }

    /**
     * On POSIX file systems new directories are owner-only. Creation throws
     * FileAlreadyExistsException for an existing name, which the allocators rely on.
     */
    private fun createDirectory(path: Path) {
        if (path.fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.createDirectory(
                path,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")),
            )
        } else Files.createDirectory(path)
    }

    /**
     * Any error while checking free space yields IO_ERROR.
     */
    internal fun storageReason(): TransferFailure = try {
        if (root?.let { availableTransferSpace(it) < SPACE_RESERVE } == true)
            TransferFailure.NO_SPACE else TransferFailure.IO_ERROR
    } catch (_: Exception) { TransferFailure.IO_ERROR }

    /**
     * The saved path is exposed only for VERIFIED rows; valueOf throws on a state or failure name
     * it does not know.
     */
    private fun Transfer_entry.result() = TransferItemResult(
        entry_id,
        TransferItemStatus.valueOf(state),
        bytes,
        saved_path.takeIf { state == TransferItemStatus.VERIFIED.name },
        failure?.let(TransferFailure::valueOf),
    )

    /**
     * Runs the block on the IO dispatcher, adding a context element built from the block and this
     * sink.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO, FileTransferSinkIoClosure(block, this))
}
