/*
 * Wraps selected content so each manifest entry can be read as bytes, and checks that the content
 * has not changed since it was selected. The constructor requires content that is ready to send.
 * preflight opens and closes every non-folder entry, turning each failure into an
 * UnavailableContent. open resolves the entry's source, retains it, compares versions, and returns
 * a reader that counts bytes against the recorded size. Any mismatch goes through changed(), which
 * throws SOURCE_CHANGED.
 */
package com.fenlefen.minedrop.transfer

import java.util.concurrent.CancellationException

/**
 * Adapter from [SelectedContent] to readable byte sources. Unavailable entries
 * must be explicitly excluded before a source is created.
 */
class TransferSource(
    val content: SelectedContent,
    private val access: ContentReader,
) {

    init {
        require(content.readyToSend) { "unavailable content must be explicitly excluded before sending" }
    }

    suspend fun preflight(): List<UnavailableContent> = content.manifest.entries.mapNotNull { entry ->
        if (entry.kind == TransferContentKind.FOLDER) return@mapNotNull null
        try {
            // The empty use block opens and releases the reader only to prove the entry can be
            // opened.
            open(entry.id).use { }
            null
        } catch (error: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as an unreadable
            // entry.
            throw error
        } catch (error: ContentAccessException) {
            UnavailableContent(entry.relativePath, error.reason)
        } catch (error: Exception) {
            UnavailableContent(entry.relativePath, ContentAccessFailure.IO_ERROR)
        }
    }

    suspend fun open(entryId: String): AssetReader {
        val entry = content.manifest.entries.firstOrNull { it.id == entryId }
            ?: error("unknown transfer entry")
        val reference = content.sources[entryId] ?: error("entry has no readable source")
        val live = access.retain(reference)
        // A null recorded version skips this check; otherwise the retained source must still carry
        // the version seen at selection.
        if (reference.version != null && live.version != reference.version) changed()
        val reader = access.open(live)
        // Counts the bytes read and fails once they no longer match the recorded entry size.
        return object : AssetReader {
            private var bytes = 0L

            override suspend fun read(buf: ByteArray, off: Int, len: Int): Int {
                require(off >= 0 && len >= 0 && off <= buf.size - len) { "invalid read range" }
                if (len == 0) return 0
                val count = reader.read(buf, off, len)
                if (count == -1) {
                    val expected = entry.size
                    // Reaching the end early, e.g. after 90 of 100 recorded bytes, means the
                    // content shrank.
                    if (expected != null && bytes != expected) changed()
                    return -1
                }
                // A count of zero, or more than len, is rejected, so a reader that returns 0
                // cannot make callers loop forever.
                if (count !in 1..len) {
                    throw ContentAccessException(
                        ContentAccessFailure.IO_ERROR,
                        "content reader made no progress",
                    )
                }
                // Guards the running total against Long overflow before adding.
                if (count.toLong() > Long.MAX_VALUE - bytes) changed()
                bytes += count
                val expected = entry.size
                // Growth is caught as soon as the total passes the size, e.g. at 101 of 100 bytes,
                // without waiting for the end of the stream.
                if (expected != null && bytes > expected) changed()
                return count
            }

            override fun close() = reader.close()
        }
    }

    private fun changed(): Nothing = throw ContentAccessException(
        ContentAccessFailure.SOURCE_CHANGED,
        "content changed after selection",
    )
}
