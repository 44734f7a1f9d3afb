/*
 * Checks every string for lone UTF-16 surrogates before encoding, throwing WireException with
 * PROTOCOL_ERROR before anything reaches the encoder; decoding returns the decoder's string
 * unchanged.
 */
package com.fenlefen.minedrop.wire

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Rejects unpaired UTF-16 surrogates at encode time (`PROTOCOL_ERROR`).
 * Deserialization passes through unchanged.
 */
object WireStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.fenlefen.minedrop.wire.WireString", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) {
        // A high surrogate at 1 followed by a low at 2 moves i from 1 to 3.
        var i = 0
        while (i < value.length) {
            val c = value[i]
            if (c.isHighSurrogate() && i + 1 < value.length && value[i + 1].isLowSurrogate()) {
                i += 2 // well-formed pair — valid UTF-8 on the wire
                continue
            }
            // Here a low surrogate has no high before it, or a high one is last or not followed by
            // a low.
            if (c.isSurrogate()) {
                throw WireException(ErrorCode.PROTOCOL_ERROR, "unpaired surrogate at index $i")
            }
            i++
        }
        encoder.encodeString(value)
    }

    override fun deserialize(decoder: Decoder): String = decoder.decodeString()
}
