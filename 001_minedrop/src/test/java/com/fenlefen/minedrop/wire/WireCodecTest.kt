/*
 * Checks the wire layer on its own. `MsgCodec` must encode and decode each message type to an
 * equal value and refuse malformed input with PROTOCOL_ERROR. `TransferBinding` must keep the
 * transfer id but change its digest when the manifest changes. `LogicalFraming` must split a
 * payload into parts and feed them back through an assembler, refusing bad or oversized parts with
 * a `WireException`.
 */
package com.fenlefen.minedrop.wire

import com.fenlefen.minedrop.transfer.TransferContentKind
import com.fenlefen.minedrop.transfer.TransferEntry
import com.fenlefen.minedrop.transfer.TransferManifest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class WireCodecTest {
    /**
     * A folder, a file with size 3 and a MIME type, and a photo with no size, so the codec has to
     * carry nested paths and null fields.
     */
    private val manifest = TransferManifest(
        "t1",
        listOf("d", "f"),
        listOf(
            TransferEntry("d", "Klasör", TransferContentKind.FOLDER, 0),
            TransferEntry("n", "Klasör/not.txt", TransferContentKind.FILE, 3, "text/plain"),
            TransferEntry("f", "foto.jpg", TransferContentKind.PHOTO, null),
        ),
    )

    @Test
    fun `messages survive encode and decode`() {
        val messages = listOf(
            Hello(listOf(1, 2)),
            PairRequest(ByteArray(32) { it.toByte() }, "Ayşe'nin telefonu"),
            Offer(listOf(AssetMeta("k1", "a.jpg", 10, 5, null), AssetMeta("k2", "b.mp4", null, 6, "g"))),
            Chunk("k1", 3, byteArrayOf(1, 2, 3), ByteArray(32) { 9 }),
            TransferRequest(manifest),
            TransferCancel(TransferBinding.of(manifest)),
            Error(ErrorCode.TOO_LARGE, "büyük"),
            Bye,
        )
        // Each message is encoded, decoded and compared for equality, including ones that carry
        // byte arrays and the single `Bye` object.
        for (message in messages) assertEquals(message, MsgCodec.decode(MsgCodec.encode(message)))
        // The binding digest changes with any change to the manifest.
        val renamed = TransferManifest("t1", listOf("f"), listOf(TransferEntry("f", "foto2.jpg", TransferContentKind.PHOTO, null)))
        // The binding keeps the transfer id while its value differs from the original manifest's
        // binding.
        assertEquals("t1", TransferBinding.of(renamed).transferId)
        assert(TransferBinding.of(renamed) != TransferBinding.of(manifest))
    }

    @Test
    fun `malformed messages are refused with a protocol error`() {
        // Local helper that expects decoding to fail with a `WireException` whose code is
        // PROTOCOL_ERROR.
        fun refused(bytes: ByteArray) = assertEquals(ErrorCode.PROTOCOL_ERROR, assertFailsWith<WireException> { MsgCodec.decode(bytes) }.code)
        refused(byteArrayOf(0x01))
        refused(byteArrayOf(0x1f, 0xa0.toByte()))
        val hello = MsgCodec.encode(Hello(listOf(1)))
        // A valid `Hello` cut short by one byte must also be refused.
        refused(hello.copyOf(hello.size - 1))
    }

    @Test
    fun `logical framing splits at the part limit and reassembles`() {
        val payload = ByteArray(70_000) { (it % 251).toByte() }
        val parts = LogicalFraming.split(payload)
        // 70,000 bytes split into parts of 65,519 and 4,485 bytes, which add up to 70,004, four
        // more than the payload.
        assertEquals(listOf(65_519, 4_485), parts.map { it.size })
        assertContentEquals(byteArrayOf(0, 1, 0x11, 0x70), parts[0].copyOf(4))
        val assembler = LogicalFraming.Assembler()
        // The first part alone is incomplete, so `feed` returns null and keeps the bytes it has.
        assertNull(assembler.feed(parts[0]))
        assertContentEquals(payload, assembler.feed(parts[1]))
        // The same assembler then takes the next message, here an empty one.
        assertContentEquals(ByteArray(0), assembler.feed(LogicalFraming.split(ByteArray(0)).single()))
    }

    @Test
    fun `logical framing refuses empty, overrunning and oversized parts`() {
        // Each refused feed uses a fresh assembler, so one refusal cannot affect the next case.
        assertFailsWith<WireException> { LogicalFraming.Assembler().feed(ByteArray(0)) }
        assertFailsWith<WireException> { LogicalFraming.Assembler().feed(byteArrayOf(0, 0)) }
        assertFailsWith<WireException> { LogicalFraming.Assembler().feed(byteArrayOf(0, 0, 0, 1, 5, 6)) }
        // This header is refused with TOO_LARGE rather than as malformed.
        val tooLarge = assertFailsWith<WireException> { LogicalFraming.Assembler().feed(byteArrayOf(0, 0x90.toByte(), 0, 1)) }
        assertEquals(ErrorCode.TOO_LARGE, tooLarge.code)
        // `split` refuses a payload one byte over `MAX_MESSAGE_SIZE` before producing any part.
        assertEquals(ErrorCode.TOO_LARGE, assertFailsWith<WireException> { LogicalFraming.split(ByteArray(LogicalFraming.MAX_MESSAGE_SIZE + 1)) }.code)
        val assembler = LogicalFraming.Assembler()
        assembler.feed(LogicalFraming.split(ByteArray(70_000))[0])
        // After the first 65,519-byte part, 4,485 bytes remain, so a 5,000-byte part overruns the
        // message and is refused.
        assertFailsWith<WireException> { assembler.feed(ByteArray(5_000)) }
    }
}
