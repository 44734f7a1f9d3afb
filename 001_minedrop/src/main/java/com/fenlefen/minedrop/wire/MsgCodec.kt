/*
 * Converts protocol messages to and from frames made of one type byte followed by a CBOR body. On
 * encode, messageKind maps the message class to its type code and encode serializes it with the
 * shared Cbor settings, except Chunk, which encodeChunk lays out by hand in a fixed key order. On
 * decode, the type byte selects a deserializer and BodyScanner walks the body to reject bad
 * structure before any serializer reads it. A Chunk in the fixed layout is then read by hand, and
 * every other body goes to the generic decoder. The type codes in messageKind, encode and decode
 * must match each other for a message to round-trip.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.CompositeDecoder

/** Encodes and decodes wire messages as one type byte followed by a CBOR body. */
object MsgCodec {
    /**
     * Byte arrays are written as byte strings (major type 2) and lengths are definite, which is
     * the form decodeChunk reads for data and digest and what chunkKeys must match byte for byte;
     * unknown keys are skipped by the generic decoder.
     */
    private val cbor =
        Cbor {
            alwaysUseByteString = true
            useDefiniteLengthEncoding = true
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

    /**
     * Byte-exact keys of a [Chunk] body, in the order they are written, as definite-length
     * text strings.
     */
    private val chunkKeys = listOf("sourceKey", "index", "data", "digest").map { cbor.encodeToByteArray(WireStringSerializer, it) }

    /**
     * The when has no else, so it compiles only while it covers every Msg subtype; a new message
     * needs a code here and matching branches in encode and decode.
     */
    private fun messageKind(msg: Msg): Int =
        when (msg) {
            is Hello -> 0x01
            is HelloAck -> 0x02
            is PairRequest -> 0x03
            is PairAccept -> 0x04
            is Offer -> 0x05
            is OfferReply -> 0x06
            is Chunk -> 0x07
            is AssetEnd -> 0x08
            is AssetAbort -> 0x09
            is AssetResult -> 0x0a
            is KeepAlive -> 0x0b
            is Bye -> 0x0c
            is Error -> 0x0d
            is TransferRequest -> 0x20
            is TransferAccepted -> 0x21
            is TransferRejected -> 0x22
            is TransferCancel -> 0x23
            is TransferReady -> 0x24
            is TransferFinished -> 0x25
            is TransferEntryAbort -> 0x26
            is TransferResumeRequest -> 0x27
            is TransferResumeReply -> 0x28
        }

    /**
     * Dispatches on the code from messageKind so that each branch pairs the type byte with that
     * class's serializer, which is what makes the unchecked cast in encodeBody hold.
     */
    fun encode(msg: Msg): ByteArray =
        when (messageKind(msg)) {
            0x01 -> encodeBody(0x01, Hello.serializer(), msg)
            0x02 -> encodeBody(0x02, HelloAck.serializer(), msg)
            0x03 -> encodeBody(0x03, PairRequest.serializer(), msg)
            0x04 -> encodeBody(0x04, PairAccept.serializer(), msg)
            0x05 -> encodeBody(0x05, Offer.serializer(), msg)
            0x06 -> encodeBody(0x06, OfferReply.serializer(), msg)
            // Chunks are written by hand with a fixed key order.
            0x07 -> encodeChunk(msg as Chunk)
            0x08 -> encodeBody(0x08, AssetEnd.serializer(), msg)
            0x09 -> encodeBody(0x09, AssetAbort.serializer(), msg)
            0x0a -> encodeBody(0x0a, AssetResult.serializer(), msg)
            0x0b -> encodeBody(0x0b, KeepAlive.serializer(), msg)
            0x0c -> encodeBody(0x0c, Bye.serializer(), msg)
            0x0d -> encodeBody(0x0d, Error.serializer(), msg)
            0x20 -> encodeBody(0x20, TransferRequest.serializer(), msg)
            0x21 -> encodeBody(0x21, TransferAccepted.serializer(), msg)
            0x22 -> encodeBody(0x22, TransferRejected.serializer(), msg)
            0x23 -> encodeBody(0x23, TransferCancel.serializer(), msg)
            0x24 -> encodeBody(0x24, TransferReady.serializer(), msg)
            0x25 -> encodeBody(0x25, TransferFinished.serializer(), msg)
            0x26 -> encodeBody(0x26, TransferEntryAbort.serializer(), msg)
            0x27 -> encodeBody(0x27, TransferResumeRequest.serializer(), msg)
            0x28 -> encodeBody(0x28, TransferResumeReply.serializer(), msg)
            else -> throw NoWhenBranchMatchedException()
        }

    fun decode(bytes: ByteArray): Msg {
        // A frame needs the type byte plus at least one body byte, because an empty body is not a
        // CBOR item.
        if (bytes.size < 2) throw WireException(ErrorCode.PROTOCOL_ERROR, "message too short: ${bytes.size} bytes")
        // Masked to 0..255 so that a byte such as 0xa0 compares as 160 and not as a negative
        // number.
        val type = bytes[0].toInt() and 0xFF

        val strategy: DeserializationStrategy<Msg> = when (type) {
            0x01 -> Hello.serializer()
            0x02 -> HelloAck.serializer()
            0x03 -> PairRequest.serializer()
            0x04 -> PairAccept.serializer()
            0x05 -> Offer.serializer()
            0x06 -> OfferReply.serializer()
            0x07 -> Chunk.serializer()
            0x08 -> AssetEnd.serializer()
            0x09 -> AssetAbort.serializer()
            0x0a -> AssetResult.serializer()
            0x0b -> KeepAlive.serializer()
            0x0c -> Bye.serializer()
            0x0d -> Error.serializer()
            0x20 -> TransferRequest.serializer()
            0x21 -> TransferAccepted.serializer()
            0x22 -> TransferRejected.serializer()
            0x23 -> TransferCancel.serializer()
            0x24 -> TransferReady.serializer()
            0x25 -> TransferFinished.serializer()
            0x26 -> TransferEntryAbort.serializer()
            0x27 -> TransferResumeRequest.serializer()
            0x28 -> TransferResumeReply.serializer()
            else -> throw WireException(ErrorCode.PROTOCOL_ERROR, "unknown message type 0x${type.toString(16)}")
        }

        // Validate shape and limits before the serializer reads the body.
        BodyScanner(bytes, 1).scanItem(0, strategy.descriptor)

        // Runtime failures from the hand-written and generic decoders are rethrown as
        // PROTOCOL_ERROR with the type in the message; scanner rejections happen before this
        // block.
        try {
            // Chunks in the fixed layout are decoded by hand; any other layout takes the
            // generic decoder.
            if (type == 0x07) decodeChunk(bytes)?.let { return it }
            // The type byte is dropped so the CBOR decoder sees only the body.
            return cbor.decodeFromByteArray(strategy, bytes.copyOfRange(1, bytes.size))
        } catch (e: RuntimeException) {
            throw WireException(ErrorCode.PROTOCOL_ERROR, "malformed body for type 0x${type.toString(16)}: ${e.message}", e)
        }
    }

    private fun <T : Msg> encodeBody(
        type: Int,
        serializer: KSerializer<T>,
        msg: Msg,
    ): ByteArray {
        // The cast holds because encode picks the serializer from the same type code that
        // messageKind derived from msg's class.
        @Suppress("UNCHECKED_CAST")
        val body = cbor.encodeToByteArray(serializer, msg as T)

        // The frame is the type byte at offset 0 and the body from offset 1 on, so its length is
        // body.size + 1.
        val frame = ByteArray(body.size + 1)
        frame[0] = type.toByte()
        body.copyInto(frame, destinationOffset = 1)
        return frame
    }

    /**
     * Decodes a [Chunk] frame laid out as `07 A4` followed by the keys `sourceKey`, `index`,
     * `data`, `digest`, each with its value.
     *
     * Returns null for other bodies (for example indefinite-length bytes), which take the generic
     * CBOR decoder. Byte fields are copied out of [bytes].
     */
    private fun decodeChunk(bytes: ByteArray): Chunk? {
        // 0xa4 is the CBOR header of a definite map with four entries, so any other map size or an
        // indefinite map goes to the generic path.
        if (bytes[1].toInt() and 0xFF != 0xa4) return null
        // One cursor is shared by all key and field reads, so each read starts where the previous
        // one ended.
        val cursor = Position(2)
        if (!decodeChunkKey(cursor, bytes, chunkKeys[0])) return null
        // The source key must be a text string (major type 3).
        val sourceKey = decodeChunkField(cursor, bytes, 3) ?: return null
        if (!decodeChunkKey(cursor, bytes, chunkKeys[1])) return null
        // The index may be an unsigned (major 0) or negative (major 1) integer; its range is left
        // to the Int serializer below.
        val index = decodeChunkField(cursor, bytes, 0, acceptsNegative = true) ?: return null
        if (!decodeChunkKey(cursor, bytes, chunkKeys[2])) return null
        // Data and digest must be definite byte strings (major type 2).
        val data = decodeChunkField(cursor, bytes, 2) ?: return null
        if (!decodeChunkKey(cursor, bytes, chunkKeys[3])) return null
        val digest = decodeChunkField(cursor, bytes, 2) ?: return null
        // Trailing bytes after the digest make the layout unknown, so the body is left to the
        // generic decoder.
        if (cursor.index != bytes.size) return null
        // sourceKey and index are decoded again from their exact encoded bytes, so they get the
        // same checks as in the generic path; data and digest are copied from content onward,
        // without their headers.
        return Chunk(
            sourceKey = cbor.decodeFromByteArray(WireStringSerializer, bytes.copyOfRange(sourceKey.start, sourceKey.end)),
            index = cbor.decodeFromByteArray(Int.serializer(), bytes.copyOfRange(index.start, index.end)),
            data = bytes.copyOfRange(data.content, data.end),
            digest = bytes.copyOfRange(digest.content, digest.end),
        )
    }

    /**
     * A mutable offset that decodeChunkKey and decodeChunkField advance in place.
     */
    private class Position(var index: Int)

    /** A decoded field's framing: whole item at [start], payload at [content], ends at [end]. */
    private data class EncodedField(
        val start: Int,
        val content: Int,
        val end: Int,
    )

    /**
     * Builds a Chunk frame with the keys in a fixed order and definite-length fields, limited
     * to 9 MiB.
     */
    private fun encodeChunk(msg: Chunk): ByteArray {
        /**
         * Both are encoded with the shared cbor so their bytes match what decodeChunk reads back.
         */
        val sourceKey = cbor.encodeToByteArray(WireStringSerializer, msg.sourceKey)
        val index = cbor.encodeToByteArray(Int.serializer(), msg.index)
        val fields =
            arrayOf<ByteArray>(
                chunkKeys[0],
                sourceKey,
                chunkKeys[1],
                index,
                chunkKeys[2],
                byteStringHeader(msg.data.size),
                msg.data,
                chunkKeys[3],
                byteStringHeader(msg.digest.size),
                msg.digest,
            )
        /**
         * The count starts at 2 for the type byte and the map header, so bodySize is the whole
         * frame length, not only the body.
         */
        var bodySize = 2L
        for (field in fields) bodySize += field.size
        /**
         * The size is summed as a Long so that a huge data array
         * cannot wrap past the check before the Int allocation.
         */
        if (bodySize > LogicalFraming.MAX_MESSAGE_SIZE) {
            throw WireException(ErrorCode.TOO_LARGE, "chunk exceeds message limit")
        }
        /**
         * By here bodySize is at most the message limit, so toInt does not truncate it.
         */
        val frame = ByteArray(bodySize.toInt())
        frame[0] = 0x07
        /**
         * 0xa4 opens a map of exactly four entries, which is the header decodeChunk checks first.
         */
        frame[1] = 0xa4.toByte()
        var offset = 2
        for (field in fields) {
            field.copyInto(frame, destinationOffset = offset)
            offset += field.size
        }
        return frame
    }

    /** CBOR definite-length byte-string header for a payload of [length] bytes. */
    private fun byteStringHeader(length: Int): ByteArray =
        when {
            // Lengths below 24 fit in the initial byte, e.g. 20 gives 0x54.
            length < 24 -> byteArrayOf((0x40 + length).toByte())
            // A length up to 255 takes one following byte, e.g. 200 gives 58 C8.
            length <= 0xFF -> byteArrayOf(0x58, length.toByte())
            // A length up to 65535 takes two big-endian bytes, e.g. 300 gives 59 01 2C.
            length <= 0xFFFF -> byteArrayOf(0x59, (length ushr 8).toByte(), length.toByte())
            else ->
                byteArrayOf(
                    0x5a,
                    (length ushr 24).toByte(),
                    (length ushr 16).toByte(),
                    (length ushr 8).toByte(),
                    length.toByte(),
                )
        }

    /** Accepts exactly the encoded key [expected] at the cursor and moves past it. */
    private fun decodeChunkKey(
        cursor: Position,
        bytes: ByteArray,
        expected: ByteArray,
    ): Boolean {
        // Comparing against size minus the key length keeps the bounds check free of Int overflow
        // from cursor plus key length.
        if (cursor.index > bytes.size - expected.size) return false
        for (i in expected.indices) {
            if (bytes[cursor.index + i] != expected[i]) return false
        }
        cursor.index += expected.size
        return true
    }

    /**
     * Reads one definite-length item of the [major] type (or a negative integer when [acceptsNegative])
     * at the cursor and returns its bounds, or null if the item does not fit.
     */
    private fun decodeChunkField(
        cursor: Position,
        bytes: ByteArray,
        major: Int,
        acceptsNegative: Boolean = false,
    ): EncodedField? {
        val start = cursor.index
        // start keeps the offset of the initial byte so that callers can copy the whole encoded
        // item, header included.
        if (cursor.index >= bytes.size) return null
        val item = bytes[cursor.index++].toInt() and 0xFF
        val majorType = item ushr 5
        // The item is rejected when its major type, the top three bits, is not the expected one,
        // e.g. 0x59 has major type 2.
        if (majorType != major && !(acceptsNegative && majorType == 1)) return null

        val additionalInfo = item and 0x1f
        val extraBytes =
            when {
                // Additional info below 24 carries the value itself; 24 to 27 name 1, 2, 4 or 8
                // following bytes. 28 to 31, indefinite length included, return null.
                additionalInfo < 24 -> 0
                additionalInfo == 24 -> 1
                additionalInfo == 25 -> 2
                additionalInfo == 26 -> 4
                additionalInfo == 27 -> 8
                else -> return null
            }
        // The header bytes must all be present before they are read.
        if (extraBytes > bytes.size - cursor.index) return null

        // The value is read big-endian from the following bytes, e.g. 59 01 2C gives 300.
        var value = when (extraBytes) {
            0 -> additionalInfo.toLong()
            else -> 0L
        }
        repeat(extraBytes) {
            value = (value shl 8) or (bytes[cursor.index++].toLong() and 0xFFL)
        }

        val content = cursor.index
        // Only strings have a payload to skip; integers end right after their header.
        when (majorType) {
            2, 3 -> {
                // An 8-byte length with the top bit set reads as a negative Long and is rejected,
                // as is any length that runs past the input.
                if (value < 0L || value > bytes.size - cursor.index) return null
                cursor.index += value.toInt()
            }
        }
        return EncodedField(start, content, cursor.index)
    }

    /** Deepest nesting of arrays, maps and tags that [BodyScanner] accepts. */
    private const val MAX_NESTING = 16

    /** Most chunks accepted in one indefinite-length string. */
    private const val MAX_CHUNKS = 1024

    // Additional info marking an indefinite length.
    private const val INDEFINITE = 31

    // Stop code that ends an indefinite-length item.
    private const val BREAK = 0xff

    // Initial byte of an empty definite-length map.
    private const val EMPTY_MAP = 0xa0

    /**
     * Walks a CBOR body before the serializer reads it and rejects too deep nesting, counts and
     * lengths beyond the input, empty maps in place of nullable values and ill-formed simple
     * values.
     */
    private class BodyScanner(
        private val bytes: ByteArray,
        private var pos: Int,
    ) {
        /**
         * Reads one item at pos and moves past it; descriptor is the expected serial type, or null
         * when it cannot be known.
         */
        fun scanItem(
            depth: Int,
            descriptor: SerialDescriptor?,
        ) {
            // Depth is checked before reading, so a run of nested array or tag headers fails at
            // depth 17 and does not recurse further.
            if (depth > MAX_NESTING) malformed("nesting deeper than $MAX_NESTING")
            val initial = next()
            // An empty map where the descriptor expects a nullable value is rejected before the
            // serializer reads it.
            if (initial == EMPTY_MAP && descriptor?.isNullable == true) malformed("empty map in place of null")
            val major = initial ushr 5
            val info = initial and 0x1f
            // Indefinite items have no argument and end with a break byte, so they take a separate
            // path.
            if (info == INDEFINITE) {
                scanIndefinite(major, depth, descriptor)
                return
            }
            // argument reads any following length bytes, so pos is now at the payload or first
            // child.
            val argument = argument(info)
            when (major) {
                2, 3 -> skip(argument)
                // Each array element takes at least one byte, so the count is checked against the
                // remaining input before the loop.
                4 -> repeat(count(argument, 1)) { scanItem(depth + 1, elementOf(descriptor)) }
                // Each map entry takes at least two bytes, a key and a value.
                5 -> repeat(count(argument, 2)) { scanEntry(depth + 1, descriptor) }
                // A tag wraps exactly one item, which keeps the tag's descriptor and counts one
                // extra level of nesting.
                6 -> scanItem(depth + 1, descriptor)
                // A one-byte simple value below 32 is ill-formed in CBOR and is rejected.
                7 -> if (info == 24 && argument < 32L) malformed("ill-formed simple value $argument")
            }
        }

        private fun scanIndefinite(
            major: Int,
            depth: Int,
            descriptor: SerialDescriptor?,
        ) {
            // Only strings, arrays and maps may be indefinite; other major types are malformed.
            when (major) {
                2, 3 -> {
                    var chunks = 0
                    // Each chunk must be a definite string of the same major type, and at most
                    // MAX_CHUNKS chunks are read before the break.
                    while (!atBreak()) {
                        if (++chunks > MAX_CHUNKS) malformed("more than $MAX_CHUNKS chunks in indefinite string")
                        val initial = next()
                        if ((initial ushr 5) != major || (initial and 0x1f) == INDEFINITE) {
                            malformed("invalid chunk in indefinite string")
                        }
                        skip(argument(initial and 0x1f))
                    }
                }
                4 -> while (!atBreak()) scanItem(depth + 1, elementOf(descriptor))
                5 -> while (!atBreak()) scanEntry(depth + 1, descriptor)
                else -> malformed("indefinite length for major type $major")
            }
        }

        private fun scanEntry(
            depth: Int,
            owner: SerialDescriptor?,
        ) {
            // keyStart is kept so that fieldAt can read the key text again once the key has been
            // scanned.
            val keyStart = pos
            // Keys have no descriptor; the value's descriptor comes from the key name.
            scanItem(depth, null)
            scanItem(depth, owner?.let { fieldAt(it, keyStart) })
        }

        /**
         * Only LIST descriptors give an element type; for any other kind the elements are scanned
         * without one.
         */
        private fun elementOf(list: SerialDescriptor?): SerialDescriptor? =
            list?.takeIf { it.kind == StructureKind.LIST }?.getElementDescriptor(0)

        private fun fieldAt(
            owner: SerialDescriptor,
            keyStart: Int,
        ): SerialDescriptor? {
            // Only CLASS descriptors map key names to fields; map-typed values and unknown names
            // give null, so the value is scanned without a descriptor.
            if (owner.kind != StructureKind.CLASS) return null
            val name = textAt(keyStart) ?: return null
            val index = owner.getElementIndex(name)
            return if (index == CompositeDecoder.UNKNOWN_NAME) null else owner.getElementDescriptor(index)
        }

        /** Reads the text key that starts at [start], skipping tags, and restores the position. */
        private fun textAt(start: Int): String? {
            // The caller's position is saved, since the scan has already moved past the key.
            val end = pos
            // The key was scanned just before, so its headers and lengths were already checked
            // against the input.
            pos = start
            var initial = next()
            // Tags before the key are skipped by reading their arguments.
            while ((initial ushr 5) == 6) {
                argument(initial and 0x1f)
                initial = next()
            }
            val text =
                if ((initial ushr 5) != 3) {
                    null
                } else if ((initial and 0x1f) == INDEFINITE) {
                    // An indefinite text key is joined from its chunks up to the break.
                    buildString {
                        while (!atBreak()) append(text(next()))
                    }
                } else {
                    text(initial)
                }
            // The position is put back so the scan continues after the key.
            pos = end
            return text
        }

        private fun text(initial: Int): String {
            // The definite length is read, then pos moves past the UTF-8 payload that is decoded.
            val length = argument(initial and 0x1f).toInt()
            pos += length
            return bytes.decodeToString(pos - length, pos)
        }

        /**
         * Values 28 to 30 are reserved and rejected here, as is 31 (indefinite length).
         */
        private fun argument(info: Int): Long =
            when (info) {
                in 0..23 -> info.toLong()
                24 -> read(1)
                25 -> read(2)
                26 -> read(4)
                27 -> read(8)
                else -> malformed("reserved additional info $info")
            }

        private fun count(
            declared: Long,
            minItemSize: Int,
        ): Int {
            // The count is capped at remaining bytes divided by the smallest item size, e.g. 10
            // bytes left allow at most 5 map entries; a negative value from an 8-byte argument
            // fails as well.
            if (declared < 0L || declared > (bytes.size - pos) / minItemSize) {
                malformed("declared count $declared exceeds input")
            }
            return declared.toInt()
        }

        private fun skip(length: Long) {
            // Negative or too-long lengths fail before pos moves, so pos never passes the end of
            // the input.
            if (length < 0L || length > bytes.size - pos) malformed("declared length $length exceeds input")
            pos += length.toInt()
        }

        /**
         * Consumes the break byte when present, so the loops that call it end just after their
         * item.
         */
        private fun atBreak(): Boolean {
            // Running out of input before a break means the indefinite item was never closed.
            if (pos >= bytes.size) malformed("unterminated indefinite item")
            if ((bytes[pos].toInt() and 0xff) != BREAK) return false
            pos++
            return true
        }

        /**
         * An 8-byte read can give a negative Long when the top bit is set; count and skip reject
         * such values.
         */
        private fun read(width: Int): Long {
            if (width > bytes.size - pos) malformed("truncated header")
            var value = 0L
            repeat(width) {
                value = (value shl 8) or (bytes[pos++].toLong() and 0xffL)
            }
            return value
        }

        /**
         * Bytes are returned as 0..255 so that the major-type and additional-info shifts work.
         */
        private fun next(): Int {
            if (pos >= bytes.size) malformed("unexpected end of input")
            return bytes[pos++].toInt() and 0xff
        }

        /**
         * The Nothing return type lets calls stand in expressions, as in argument's else branch.
         */
        private fun malformed(reason: String): Nothing =
            throw WireException(ErrorCode.PROTOCOL_ERROR, "malformed body: $reason")
    }
}
