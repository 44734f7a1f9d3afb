/*
 * Stores an asset that arrives in chunks, then publishes it once verified. Each chunk is written
 * at offset index × CHUNK_SIZE into one partial file per asset id under `.minedrop-partial`.
 * `finalize` flushes that file, hashes all of it with `Blake2b256Stream`, and compares both the
 * byte count and the digest. On a match it moves the file to `<peer dir>/<year>/<month>/<name>`
 * under the root. Every directory it touches is first walked for symlinks and non-directories,
 * then real-path-checked against `canonicalRoot`.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b256Stream
import com.fenlefen.minedrop.wire.AssetMeta
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption.CREATE
import java.nio.file.StandardOpenOption.CREATE_NEW
import java.nio.file.StandardOpenOption.READ
import java.nio.file.StandardOpenOption.WRITE
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.min

/** File sink. Writes stay in `.minedrop-partial` until the full-stream digest verifies. */
class FileAssetSink(
  root: Path,
  private val zone: ZoneId,
) : AssetSink {
  /**
   * Normalized, so the lexical `startsWith` and `relativize` checks below compare clean
   * components.
   */
  private val root: Path = root.toAbsolutePath().normalize()
  private val partial = this.root.resolve(".minedrop-partial")
  private val logger = Logger.getLogger(FileAssetSink::class.java.name)
  private val month = DateTimeFormatter.ofPattern("uuuu/MM", Locale.ROOT)
  /**
   * The root's real path, with symlinked ancestors resolved. Real-path checks must compare against
   * this, because `root` itself may be spelled through a link.
   */
  private val canonicalRoot: Path

  /**
   * With NOFOLLOW_LINKS, a symlink at the root counts as not a directory, so it is rejected here
   * too.
   */
  init {
    if (Files.exists(this.root, LinkOption.NOFOLLOW_LINKS) &&
      !Files.isDirectory(this.root, LinkOption.NOFOLLOW_LINKS)
    ) {
      throw IOException("invalid output directory")
    }
    Files.createDirectories(this.root)
    canonicalRoot = this.root.toRealPath()
  }

  override fun usableSpace(): Long = Files.getFileStore(root).usableSpace

  override fun writeChunk(assetId: Long, index: Int, data: ByteArray) {
    try {
      // Chunks shorter than CHUNK_SIZE are allowed, such as a final chunk. The index is widened to
      // Long before multiplying so large indexes cannot overflow Int.
      if (index < 0 || data.size > CHUNK_SIZE) {
        throw IOException("invalid chunk range")
      }
      ensureDirectory(partial)
      val path = partialPath(assetId)
      // No TRUNCATE_EXISTING, so chunks written in any order each fill only their own slot of the
      // same file.
      FileChannel.open(path, CREATE, WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
        var offset = index.toLong() * CHUNK_SIZE
        val buffer = ByteBuffer.wrap(data)
        while (buffer.hasRemaining()) {
          // Caps each write call at FILE_IO_SIZE bytes. The limit is restored afterwards so
          // `hasRemaining` still sees the rest of `data`.
          buffer.limit(min(data.size, buffer.position() + FILE_IO_SIZE))
          val written = channel.write(buffer, offset)
          if (written <= 0) throw IOException("chunk write made no progress")
          offset += written
          buffer.limit(data.size)
        }
      }
    } catch (failure: IOException) {
      logger.log(Level.WARNING, "partial asset write failed", failure)
      throw failure
    }
  }

  override fun readChunk(assetId: Long, index: Int, size: Int): ByteArray? {
    // Bad arguments yield null, but an unsafe partial directory throws.
    if (index < 0 || size !in 0..CHUNK_SIZE) return null
    if (!safeDirectories(partial)) throw IOException("unsafe partial asset directory")
    return try {
      val path = partialPath(assetId)
      FileChannel.open(path, READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
        val offset = index.toLong() * CHUNK_SIZE
        // A chunk that has not been fully written yet, because the file is too short, reads as
        // null rather than as zero bytes.
        if (channel.size() < offset + size) return null
        val bytes = ByteArray(size)
        val buffer = ByteBuffer.wrap(bytes)
        var position = offset
        while (buffer.hasRemaining()) {
          buffer.limit(min(size, buffer.position() + FILE_IO_SIZE))
          val count = channel.read(buffer, position)
          if (count < 0) return null
          if (count == 0) throw IOException("chunk read made no progress")
          position += count
          buffer.limit(size)
        }
        bytes
      }
    } catch (_: NoSuchFileException) {
      null
    } catch (failure: IOException) {
      logger.log(Level.WARNING, "partial asset read failed", failure)
      throw failure
    }
  }

  /**
   * Every IOException is logged and becomes IoError, so callers only see a result.
   */
  override fun finalize(
    assetId: Long,
    peerName: String,
    meta: AssetMeta,
    totalSize: Long,
    digest: ByteArray,
  ): FinalizeResult {
    try {
      if (!safeDirectories(partial)) return FinalizeResult.IoError
      val file = partialPath(assetId)
      // A zero-length asset never gets a chunk write, so an empty file is created for it. A
      // missing file for a non-empty asset is Corrupt.
      if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
        if (totalSize != 0L) return FinalizeResult.Corrupt
        ensureDirectory(partial)
        FileChannel.open(file, CREATE_NEW, WRITE, LinkOption.NOFOLLOW_LINKS).close()
      }
      // Forces data and metadata to disk before hashing and moving.
      FileChannel.open(file, WRITE, LinkOption.NOFOLLOW_LINKS).use { it.force(true) }
      var actualSize = 0L
      val actualDigest = Blake2b256Stream().use { hash ->
        FileChannel.open(file, READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
          val bytes = ByteArray(FILE_IO_SIZE)
          val buffer = ByteBuffer.wrap(bytes)
          while (true) {
            buffer.clear()
            val count = channel.read(buffer)
            if (count < 0) break
            if (count == 0) throw IOException("asset read made no progress")
            actualSize += count
            // On a short read only the first `count` bytes are passed to the hash.
            hash.update(if (count == bytes.size) bytes else bytes.copyOf(count))
          }
        }
        hash.finish()
      }
      // On a mismatch the partial is discarded, so a retry starts from an empty file.
      if (actualSize != totalSize || !actualDigest.contentEquals(digest)) {
        deletePartial(assetId)
        return FinalizeResult.Corrupt
      }
      // `createdAt` is read as epoch milliseconds in `zone`. The `uuuu/MM` pattern adds two
      // directory levels.
      val date = Instant.ofEpochMilli(meta.createdAt).atZone(zone)
      val directory = root
        .resolve(SafeName.dir(peerName))
        .resolve(month.format(date))
      if (!safeDirectories(directory)) return FinalizeResult.IoError
      ensureDirectory(directory)
      val name = SafeName.file(meta.fileName)
      var target = directory.resolve(name)
      var suffix = 1
      // Tries suffix 1, 2, … until no entry with that name exists, including a dangling symlink.
      while (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
        target = directory.resolve(SafeName.withSuffix(name, suffix++))
      }
      // Repeated after creation, because only the real path shows where the directory actually
      // landed.
      if (!directory.toRealPath().startsWith(canonicalRoot)) return FinalizeResult.IoError
      // ATOMIC_MOVE throws if it cannot be done atomically, for example across file stores, and
      // that becomes IoError.
      Files.move(file, target, StandardCopyOption.ATOMIC_MOVE)
      // Always joined with `/`. This is the form that `exists` and `deleteFinal` accept back.
      return FinalizeResult.Verified(root.relativize(target).joinToString("/") { it.toString() })
    } catch (failure: IOException) {
      logger.log(Level.WARNING, "asset finalization failed", failure)
      return FinalizeResult.IoError
    }
  }

  override fun deletePartial(assetId: Long) {
    if (!safeDirectories(partial)) throw IOException("unsafe partial asset directory")
    Files.deleteIfExists(partialPath(assetId))
  }

  override fun exists(relPath: String): Boolean = finalPath(relPath) != null

  override fun deleteFinal(relPath: String) {
    val path = finalPath(relPath) ?: return
    Files.deleteIfExists(path)
  }

  private fun partialPath(assetId: Long): Path = partial.resolve("$assetId.part")

  /**
   * Returns null for absolute paths, for `..` that leaves the root, for the root itself, and for
   * anything that is not a regular non-symlink file. It also returns null when a parent directory
   * is a link or escapes `canonicalRoot`.
   */
  private fun finalPath(relPath: String): Path? {
    val path = try {
      val relative = root.fileSystem.getPath(relPath)
      if (relative.isAbsolute) return null
      root.resolve(relative).normalize()
    } catch (_: InvalidPathException) {
      return null
    }
    if (path == root || !path.startsWith(root) ||
      !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
      !safeDirectories(path.parent)
    ) {
      return null
    }
    if (!path.parent.toRealPath().startsWith(canonicalRoot)) return null
    return path
  }

  /**
   * A lexical walk from the root. Components that do not exist yet pass, so `ensureDirectory` can
   * create them afterwards.
   */
  private fun safeDirectories(directory: Path): Boolean {
    if (!directory.startsWith(root)) return false
    var current = root
    if (Files.isSymbolicLink(current) || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) return false
    for (component in root.relativize(directory)) {
      current = current.resolve(component)
      if (Files.exists(current, LinkOption.NOFOLLOW_LINKS) &&
        (Files.isSymbolicLink(current) || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS))
      ) return false
    }
    return true
  }

  /**
   * Checks the directory chain before creating it and checks the real path afterwards.
   */
  private fun ensureDirectory(directory: Path) {
    if (!safeDirectories(directory)) throw IOException("unsafe output directory")
    Files.createDirectories(directory)
    if (!directory.toRealPath().startsWith(canonicalRoot)) {
      throw IOException("output directory escapes root")
    }
  }
}

/**
 * 1 MiB, the largest span passed to a single channel read or write call.
 */
const val FILE_IO_SIZE = 1 shl 20
