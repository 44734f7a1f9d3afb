package com.fenlefen.minedrop.wire

/**
 * Length-prefixed logical message framing.
 *
 * A part is capped at 65519 bytes and a logical message may be up to
 * 9437184 bytes (9 MiB). The logical payload is carried as
 *
 *     uint32 (big-endian) total payload byte-length | bytes
 *
 * split across 1..N parts, every part ≤ 65519, and the message completes as
 * soon as the summed lengths equal the header value — exactly at the part
 * boundary, no trailing empty part.
 *
 * This works on raw payload bytes: [split] is a pure splitter, [Assembler] a
 * pure fold.
 */
object LogicalFraming {

    /** Largest part size. */
    const val MAX_PART_SIZE = 65519

    /** Hard ceiling on a declared logical message size, 9 MiB. */
    const val MAX_MESSAGE_SIZE = 9 shl 20

    /** uint32 length header carried, big-endian, in the first part. */
    private const val HEADER_SIZE = 4

    /**
     * Splits [payload] into ordered parts.
     *
     * Part 0 is `[length header][leading payload]`; every later part is raw
     * payload. Each part fits 65519.
     */
    fun split(payload: ByteArray): List<ByteArray> = parts(payload).toList()

    /** Lazily yields the parts that [split] returns. */
    internal fun parts(payload: ByteArray): Sequence<ByteArray> = sequence {
        // Checked before any part is yielded, so an oversize payload produces no parts at all.
        if (payload.size > MAX_MESSAGE_SIZE) {
            throw WireException(
                ErrorCode.TOO_LARGE,
                detail = "payload ${payload.size} exceeds $MAX_MESSAGE_SIZE bytes",
            )
        }
        // The header plus payload is a contiguous stream cut into MAX_PART_SIZE
        // chunks; slice out each chunk without materializing the whole stream.
        val total = HEADER_SIZE + payload.size
        var offset = 0
        while (offset < total) {
            // For a 70000-byte payload the stream is 70004 bytes, giving parts of 65519 and 4485;
            // the last part ends exactly at the total.
            val end = minOf(offset + MAX_PART_SIZE, total)
            val chunk = ByteArray(end - offset)
            var i = 0       // write cursor into chunk
            var streamPos = offset  // read cursor into the [header | payload] stream
            while (streamPos < end) {
                chunk[i++] = if (streamPos < HEADER_SIZE) {
                    // Emits byte streamPos of the big-endian length header; for a 70000-byte
                    // payload the header is 00 01 11 70.
                    payload.size.ushr((HEADER_SIZE - 1 - streamPos) * 8).toByte()
                } else {
                    payload[streamPos - HEADER_SIZE]
                }
                streamPos++
            }
            yield(chunk)
            offset = end
        }
    }

    /**
     * Folds received parts back into logical messages. Stateful: one instance
     * per conversation. Feed parts in order; no sequence number is stored —
     * only the in-progress buffer and fill offset.
     */
    class Assembler {
        /**
         * Null between messages; non-null only while a multi-part message is being filled.
         */
        private var buffer: ByteArray? = null
        private var filled = 0

        /**
         * Consumes one part's payload. Returns the complete message when
         * this part finishes it, otherwise null. Throws [WireException] for an
         * empty or oversize (>65519) part, a length overrun, or an over-large
         * declared length.
         */
        fun feed(part: ByteArray): ByteArray? {
            // An empty part can never advance the fill offset, so it is rejected rather than
            // silently ignored.
            if (part.isEmpty() || part.size > MAX_PART_SIZE) {
                throw WireException(
                    ErrorCode.PROTOCOL_ERROR,
                    detail = "part size ${part.size} outside 1..$MAX_PART_SIZE",
                )
            }
            val buf = buffer
            // No buffer means no message is in progress, so this part must carry the length
            // header.
            if (buf == null) return start(part)

            // Because feed never sees the header again, a later part that would pass the declared
            // length is rejected rather than truncated.
            if (filled + part.size > buf.size) {
                throw WireException(
                    ErrorCode.PROTOCOL_ERROR,
                    detail = "part overruns message length ${buf.size}",
                )
            }
            part.copyInto(buf, destinationOffset = filled)
            filled += part.size
            return if (filled == buf.size) complete(buf) else null
        }

        /** First part: first four bytes are the length header, the rest is data. */
        private fun start(part: ByteArray): ByteArray? {
            if (part.size < HEADER_SIZE) {
                throw WireException(
                    ErrorCode.PROTOCOL_ERROR,
                    detail = "first part shorter than length header",
                )
            }
            // Unsigned 32-bit big-endian, read into a Long to reject > 9 MiB
            // before it can become a negative/garbage Int.
            val declared = ((part[0].toLong() and 0xFF) shl 24) or
                ((part[1].toLong() and 0xFF) shl 16) or
                ((part[2].toLong() and 0xFF) shl 8) or
                (part[3].toLong() and 0xFF)
            if (declared > MAX_MESSAGE_SIZE) {
                throw WireException(
                    ErrorCode.TOO_LARGE,
                    detail = "declared length $declared exceeds $MAX_MESSAGE_SIZE bytes",
                )
            }
            val messageLength = declared.toInt()
            val leading = part.size - HEADER_SIZE
            // A first part carrying more bytes than declared cannot be the start of a valid
            // message.
            if (leading > messageLength) {
                throw WireException(
                    ErrorCode.PROTOCOL_ERROR,
                    detail = "part overruns message length $messageLength",
                )
            }
            val buf = ByteArray(messageLength)
            part.copyInto(buf, startIndex = HEADER_SIZE)
            // Comparing the Long to the declared value also completes a zero-length message whose
            // only part is the 4-byte header.
            return if (leading.toLong() == declared) {
                buf
            } else {
                // Only an incomplete message keeps state; a single-part message leaves the
                // assembler empty.
                buffer = buf
                filled = leading
                null
            }
        }

        private fun complete(buf: ByteArray): ByteArray {
            // Resetting lets the same assembler accept the next message's header part.
            buffer = null
            filled = 0
            return buf
        }
    }
}
