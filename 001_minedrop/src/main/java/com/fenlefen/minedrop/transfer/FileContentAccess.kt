package com.fenlefen.minedrop.transfer

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileContentAccess : ContentReader {
    suspend fun prepare(
        paths: List<Path>,
        transferId: String = newTransferId(),
        kind: TransferContentKind = TransferContentKind.FILE
    ): SelectedContent = withContext(
        Dispatchers.IO,
        FileContentAccessPrepareClosure(kind, transferId, paths, this)
    )

    override suspend fun retain(reference: ContentReference): ContentReference = withContext(Dispatchers.IO) {
        // Only the validation side effect matters here. The same reference is returned, or an
        // exception is thrown.
        source(reference)
        reference
    }

    override suspend fun open(reference: ContentReference): AssetReader = withContext(Dispatchers.IO) {
        val path = source(reference)
        val channel = try {
            FileChannel.open(
                path,
                StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS
            )
        } catch (failure: Exception) {
            throw ContentAccessException(reason(failure), "source could not be opened", failure)
        }
        // Validate again after opening so a source swapped in between is not read.
        try {
            source(reference)
        } catch (failure: Exception) {
            // The channel is closed before rethrowing, since no reader is returned that could
            // close it later.
            channel.close()
            throw failure
        }

        object : AssetReader {
            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int = withContext(Dispatchers.IO) {
                // Writing the check as off <= buf.size - len avoids the Int overflow that off +
                // len could cause.
                require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                if (len == 0) return@withContext 0
                // Reads at most 1 MiB per call.
                val count = channel.read(ByteBuffer.wrap(buf, off, min(len, FILE_IO_SIZE)))
                // At end of input, make sure the source is still the selected one.
                if (count < 0) source(reference)
                count
            }

            override fun close() { channel.close() }
        }
    }

    internal fun source(reference: ContentReference): Path {
        return try {
            if (!reference.token.startsWith("file:")) {
                throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "invalid file reference")
            }
            val path = Paths.get(reference.token.removePrefix("file:"))
            if (!path.isAbsolute) {
                throw ContentAccessException(ContentAccessFailure.UNAVAILABLE, "file reference must be absolute")
            }

            var component = path.root
            for (part in path) {
                // Each prefix of the path is tested on its own, so a symbolic link at any
                // directory level is rejected and not only one at the final name.
                component = component.resolve(part)
                if (Files.isSymbolicLink(component)) {
                    throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "source path became a symbolic link")
                }
            }

            val attrs = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
            if (!attrs.isRegularFile || reference.version != version(attrs)) {
                throw ContentAccessException(ContentAccessFailure.SOURCE_CHANGED, "source changed after selection")
            }
            path
        } catch (failure: ContentAccessException) {
            throw failure
        } catch (failure: Exception) {
            throw ContentAccessException(reason(failure), "source is no longer accessible", failure)
        }
    }

    /**
     * Example shape: "(dev=803,ino=1234)|4096|<mtime>|<ctime>". The file key is part of the
     * version, so a different file renamed into place with the same size and times still counts as
     * changed. A null file key is appended as "null".
     */
    internal fun version(attrs: BasicFileAttributes): String = buildString {
        append(attrs.fileKey())
        append('|')
        append(attrs.size())
        append('|')
        append(attrs.lastModifiedTime())
        append('|')
        append(attrs.creationTime())
    }

    internal fun reason(failure: Exception): ContentAccessFailure = when (failure) {
        is ContentAccessException -> failure.reason
        is NoSuchFileException -> ContentAccessFailure.UNAVAILABLE
        is AccessDeniedException, is SecurityException -> ContentAccessFailure.ACCESS_REVOKED
        else -> ContentAccessFailure.IO_ERROR
    }

}
