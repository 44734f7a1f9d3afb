/*
 * Models three kinds of place a transfer can go and converts the direct kind to and from its QR
 * text. Direct.qr writes a connect URI with v=2, the host and name run through PairUri.encode, the
 * port, and an optional id hint. parse trims the text and hands pair URIs to PairUri.parse.
 * Otherwise it splits the query into unique key=value fields and checks each one, mapping each
 * failure to a specific PairUri exception.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.session.BadHost
import com.fenlefen.minedrop.session.BadPort
import com.fenlefen.minedrop.session.BadUri
import com.fenlefen.minedrop.session.BadVersion
import com.fenlefen.minedrop.session.MissingParam
import com.fenlefen.minedrop.session.PairUri

/** Where a transfer goes: a nearby device, a direct address, or an old-version pairing QR. */
sealed class ConnectionTarget {
    data class Nearby(val serviceId: String) : ConnectionTarget()

    data class Direct(
        val endpoint: DeviceEndpoint,
        val name: String,
        val identityHint: String?,
    ) : ConnectionTarget() {
        /** The text of the connection QR; [parse] reads it back into an equal target. */
        fun qr(): String = buildString {
            // Only the host and name are encoded, matching parse, which decodes h and n but reads
            // p and id as they are.
            append("minedrop://connect?v=2&h=").append(PairUri.encode(endpoint.host))
            append("&p=").append(endpoint.port)
            append("&n=").append(PairUri.encode(name))
            // A null hint writes no id field, and parse then gives a null identityHint.
            identityHint?.let { append("&id=").append(it) }
        }
    }

    data class LegacyQr(val pairing: PairUri) : ConnectionTarget()

    companion object {
        /** Parses a [Direct.qr] text or a legacy `minedrop://pair?` URI; throws a PairUriException otherwise. */
        fun parse(value: String): ConnectionTarget {
            val text = value.trim()
            if (text.startsWith("minedrop://pair?")) return LegacyQr(PairUri.parse(text))
            // A fragment is refused outright rather than stripped.
            if (!text.startsWith("minedrop://connect?") || '#' in text) throw BadUri()
            val values = mutableMapOf<String, String>()
            text.substringAfter('?').split('&').forEach { field ->
                val separator = field.indexOf('=')
                // A separator below 1 rejects a field with no '=' (index -1) and a field with an
                // empty key, such as '=x' (index 0). An empty value, such as 'n=', is allowed.
                if (separator < 1) throw BadUri()
                // A repeated key, such as 'p=1&p=2', is rejected instead of letting the later
                // value win. Unknown keys are kept in the map but never read.
                if (values.put(field.substring(0, separator), field.substring(separator + 1)) != null) throw BadUri()
            }
            fun required(name: String): String = values[name] ?: throw MissingParam(name)
            if (required("v") != "2") throw BadVersion()
            val host = try {
                PairUri.decode(required("h"))
            } catch (_: BadUri) {
                throw BadHost()
            }
            // The check runs on the decoded host, because decoding can produce an empty host or
            // one containing control characters.
            if (host.isEmpty() || host.any { it.isWhitespace() || it.isISOControl() }) throw BadHost()
            // For example, 'p=0', 'p=70000' and 'p=abc' all give BadPort.
            val port = required("p").toIntOrNull()?.takeIf { it in 1..65535 } ?: throw BadPort()
            // The name may decode to an empty string, and a decode failure here is not remapped.
            val name = PairUri.decode(required("n"))
            val hint = values["id"]
            // The hint must be exactly 32 lowercase hex characters, so uppercase 'A' to 'F' fails
            // with BadUri.
            if (hint != null && (hint.length != 32 || hint.any { it !in '0'..'9' && it !in 'a'..'f' })) throw BadUri()
            return Direct(DeviceEndpoint(host, port), name, hint)
        }
    }
}
