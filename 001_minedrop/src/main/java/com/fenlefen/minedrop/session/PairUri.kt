/*
 * Builds and parses pairing URIs that carry a host, a port, a 32-byte key and a name. The
 * constructor checks every value, and parse also ends in the constructor, so parsed URIs pass the
 * same checks. The key is held as a private copy, and toString leaves out both the key and the
 * name. encode and decode percent-escape UTF-8 bytes for the host and name fields.
 */
package com.fenlefen.minedrop.session

import java.nio.charset.CharacterCodingException
import kotlin.io.encoding.Base64

class PairUri
internal constructor(
    val host: String,
    val port: Int,
    psk: ByteArray,
    val name: String,
) {
    // Copied so a caller who later changes the passed array cannot change this key.
    private val key = psk.copyOf()

    // Each read returns a new copy, so callers cannot alter the stored key.
    val psk: ByteArray
        get() = key.copyOf()

    init {
        // Rejects an empty host or one containing whitespace or control characters, such as "a b".
        if (host.isEmpty() || host.any { it.isWhitespace() || it.isISOControl() }) throw BadHost()
        if (port !in 1..65535) throw BadPort()
        // 32 bytes is what the 43-character unpadded check in parse expects.
        if (key.size != 32) throw BadPsk()
    }

    // Host and name are percent-encoded and the key is unpadded URL-safe base64, so parse(build())
    // gives back equal values.
    fun build(): String =
        "minedrop://pair?v=1&h=${encode(host)}&p=$port&s=${base64.encode(key)}&n=${encode(name)}"

    override fun toString(): String = "PairUri(host=$host, port=$port, key=redacted)"

    override fun equals(other: Any?): Boolean =
        other is PairUri &&
            host == other.host &&
            port == other.port &&
            key.contentEquals(other.key) &&
            name == other.name

    // Hashes the same four fields that equals compares, using contentHashCode because an array's
    // default hash is based on identity.
    override fun hashCode(): Int = 31 * (31 * (31 * host.hashCode() + port) + key.contentHashCode()) + name.hashCode()

    companion object {
        fun parse(uri: String): PairUri {
            // A '#' is refused outright; otherwise the fragment would end up in the last value.
            if (!uri.startsWith("minedrop://pair?") || '#' in uri) throw BadUri()
            val values = mutableMapOf<String, String>()
            uri.substringAfter('?').split('&').forEach { field ->
                val separator = field.indexOf('=')
                // Rejects both a missing '=' (-1) and an empty name (0), such as "=x".
                if (separator < 1) throw BadUri()
                val name = field.substring(0, separator)
                // A repeated name throws. Unknown names are kept in the map but never read.
                if (values.put(name, field.substring(separator + 1)) != null) throw BadUri()
            }
            fun required(name: String): String =
                values[name] ?: throw MissingParam(name)

            if (required("v") != "1") throw BadVersion()
            val host =
                try {
                    decode(required("h"))
                } catch (_: BadUri) {
                    throw BadHost()
                }
            // Only non-numbers fail here; "0" passes and is then rejected by the range check in
            // init.
            val port = required("p").toIntOrNull() ?: throw BadPort()
            val encodedKey = required("s")
            // 32 bytes is 256 bits, which needs ceil(256/6) = 43 unpadded characters, all from the
            // URL-safe alphabet.
            if (encodedKey.length != 43 || encodedKey.any {
                    it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_'
                }
            ) {
                throw BadPsk()
            }
            val key =
                try {
                    base64.decode(encodedKey)
                } catch (_: IllegalArgumentException) {
                    throw BadPsk()
                }
            // Re-encoding and comparing rejects strings with non-zero trailing bits, which would
            // decode to the same key as a different string.
            if (base64.encode(key) != encodedKey) throw BadPsk()
            val name = decode(required("n"))
            return PairUri(host, port, key, name)
        }

        // Unreserved ASCII stays as it is and every other UTF-8 byte becomes %XX in uppercase hex;
        // for example, a space becomes "%20" and "é" becomes "%C3%A9".
        internal fun encode(value: String): String =
            buildString {
                value.encodeToByteArray().forEach { byte ->
                    val code = byte.toInt() and 0xff
                    val character = code.toChar()
                    if (character in 'A'..'Z' || character in 'a'..'z' || character in '0'..'9' || character in "-._~") {
                        append(character)
                    } else {
                        append('%')
                        append("0123456789ABCDEF"[code ushr 4])
                        append("0123456789ABCDEF"[code and 0x0f])
                    }
                }
            }

        // Accepts both literal characters and lowercase hex, and '+' stays '+'.
        internal fun decode(value: String): String {
            val bytes = value.encodeToByteArray()
            // Input length is enough room, because each escape shrinks from three bytes to one.
            val output = ByteArray(bytes.size)
            var read = 0
            var written = 0
            while (read < bytes.size) {
                if (bytes[read] == '%'.code.toByte()) {
                    // Two bytes must follow '%', so "%4" or a trailing "%" throws.
                    if (read + 2 >= bytes.size) throw BadUri()
                    val high =
                        bytes[read + 1].toInt().toChar().digitToIntOrNull(16) ?: throw BadUri()
                    val low =
                        bytes[read + 2].toInt().toChar().digitToIntOrNull(16) ?: throw BadUri()
                    // For example, "%2F" gives 2*16+15 = 47, which is '/'.
                    output[written++] = (high * 16 + low).toByte()
                    read += 3
                } else {
                    output[written++] = bytes[read++]
                }
            }

            return try {
                // Escapes that do not form valid UTF-8, such as "%FF" alone, become BadUri.
                output.decodeToString(0, written, throwOnInvalidSequence = true)
            } catch (_: CharacterCodingException) {
                throw BadUri()
            }
        }

        // Encoding leaves out '=' padding, to match the 43-character check in parse.
        private val base64 = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT)
    }
}
