/*
 * Builds and parses the DNS-SD TXT record that advertises a device. encode turns an advertisement
 * into six UTF-8 fields and throws if any key=value pair exceeds 255 bytes or holds a control
 * character. decode applies the same limits to received properties and returns null, rather than
 * throwing, on any missing or malformed field. Both sides use validHint as the rule for the
 * identity hint.
 */
package com.fenlefen.minedrop.device

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.transfer.TransferContentKind
import java.nio.charset.CharacterCodingException

/** Strict DNS-SD TXT v1 validator. */
object DiscoveryTxt {
    const val QUALIFIED_TYPE = "_minedrop._tcp.local."

    /**
     * Taking 16 bytes of the 32-byte BLAKE2b digest gives the 32 hex characters that validHint
     * requires.
     */
    fun identityHint(identity: DeviceIdentity): String =
        Blake2b.hash256(identity.staticPublic).copyOfRange(0, 16).toHexString()

    fun instanceName(identityHint: String): String {
        require(validHint(identityHint)) { "invalid discovery identity hint" }
        return "minedrop-$identityHint"
    }

    fun encode(advertisement: DeviceAdvertisement): Map<String, ByteArray> {
        require(validHint(advertisement.identityHint)) { "invalid discovery identity hint" }
        // A linked map keeps the field order. Sorting makes the same sets encode identically, so
        // versions {2, 1} become "1,2".
        val values = linkedMapOf(
            "txtvers" to "1",
            "name" to advertisement.name,
            "id" to advertisement.identityHint,
            "v" to advertisement.versions.sorted().joinToString(","),
            "caps" to advertisement.capabilities.map { it.name }.sorted().joinToString(","),
            "rx" to if (advertisement.acceptingTransfers) "1" else "0",
        )
        return values.mapValues { (key, value) ->
            val bytes = value.encodeToByteArray(throwOnInvalidSequence = true)
            // "key=value" must fit in a single TXT string
            require(key.length + 1 + bytes.size <= 255) {
                "discovery TXT field is too long: $key"
            }
            // This rejects characters below space and DEL, matching the check in decode.
            require(value.all { it >= ' ' && it != '\u007f' }) {
                "invalid discovery TXT field: $key"
            }
            bytes
        }
    }

    fun decode(properties: Map<String, ByteArray>, port: Int): DeviceAdvertisement? {
        if (port !in 1..65_535) return null
        val values = listOf("txtvers", "name", "id", "v", "caps", "rx").associateWith { key ->
            val bytes = properties[key] ?: return null
            if (key.length + 1 + bytes.size > 255) return null
            val decoded = try {
                bytes.decodeToString(throwOnInvalidSequence = true)
            } catch (e: CharacterCodingException) {
                return null
            }
            if (decoded.any { it < ' ' || it == '\u007f' }) return null
            decoded
        }
        if (values["txtvers"] != "1" ||
            !validHint(values.getValue("id")) ||
            values.getValue("name").isBlank()
        ) return null

        val parsedVersions = values.getValue("v").split(",").map { token ->
            token.toIntOrNull()?.takeIf { it > 0 && it.toString() == token } ?: return null
        }
        if (parsedVersions.toSet().size != parsedVersions.size) return null
        val acceptingTransfers = when (values["rx"]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        // Unknown capability names are dropped instead of failing decode, and an empty "caps"
        // gives an empty set.
        val capabilities = values.getValue("caps")
            .split(",")
            .filter { it.isNotEmpty() }
            .mapNotNull { name -> TransferContentKind.entries.firstOrNull { it.name == name } }
            .toSet()
        return DeviceAdvertisement(
            values.getValue("name"),
            values.getValue("id"),
            port,
            parsedVersions.toSet(),
            capabilities,
            acceptingTransfers,
        )
    }

    /**
     * Only lowercase hex passes, so an uppercase hint is invalid.
     */
    private fun validHint(value: String): Boolean =
        value.length == 32 && value.all { it in '0'..'9' || it in 'a'..'f' }
}
