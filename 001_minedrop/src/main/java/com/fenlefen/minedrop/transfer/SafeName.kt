/*
 * Makes arbitrary strings usable as file and directory names: file drops separators and control
 * characters, replaces Windows-illegal characters, renames empty, dot and reserved device names,
 * then trims to 255 UTF-8 bytes; dir and withSuffix build on its result.
 */
package com.fenlefen.minedrop.transfer

object SafeName {
    fun file(name: String): String {
        var result =
            buildString {
                for (character in name) {
                    when {
                        character == '/' || character == '\\' -> Unit
                        character.code < 0x20 -> Unit
                        // These are replaced rather than dropped, so a:b becomes a_b.
                        character in "<>:\"|?*" -> append('_')
                        else -> append(character)
                    }
                }
            }.trimEnd('.', ' ')
        if (result.isEmpty() || result == "." || result == "..") result = "unnamed"
        // Only the text before the first dot is checked, so nul.txt becomes _nul.txt.
        val base = result.substringBefore('.').uppercase()
        // Device names reserved on Windows get a leading underscore.
        val reserved =
            base in setOf("CON", "PRN", "AUX", "NUL") ||
                (base.length == 4 && (base.startsWith("COM") || base.startsWith("LPT")) && base.last() in '1'..'9')
        if (reserved) result = "_$result"
        val (stem, ext) = split(result)
        return fit(stem, "", ext)
    }

    fun dir(name: String): String {
        val clean = file(name)
        return if (clean.equals(".minedrop-partial", ignoreCase = true)) "_$clean" else clean
    }

    fun withSuffix(
        name: String,
        n: Int,
    ): String {
        require(n > 0)
        val (stem, ext) = split(file(name))
        return fit(stem, " ($n)", ext)
    }

    private fun split(name: String): Pair<String, String> {
        val dot = name.lastIndexOf('.')
        // A leading dot does not start an extension, so .hidden stays whole as the stem.
        return if (dot > 0) name.substring(0, dot) to name.substring(dot) else name to ""
    }

    // Keeps the whole name within 255 UTF-8 bytes, preferring to shorten the stem.
    private fun fit(
        stem: String,
        suffix: String,
        ext: String,
    ): String {
        // The extension keeps at most 254 bytes minus the suffix, leaving the stem room; with
        // suffix " (2)" and .txt the stem limit is 255 - 4 - 4 = 247 bytes.
        val extKept = utf8Prefix(ext, 254 - suffix.length)
        val stemLimit = 255 - suffix.length - extKept.encodeToByteArray().size
        return utf8Prefix(stem, stemLimit) + suffix + extKept
    }

    private fun utf8Prefix(
        value: String,
        limit: Int,
    ): String {
        val bytes = value.encodeToByteArray()
        if (bytes.size <= limit) return bytes.decodeToString()
        // Step back so the cut does not split a multi-byte sequence.
        var end = limit
        // bytes[end] is the first dropped byte; while it is a UTF-8 continuation byte the cut
        // moves left onto a character start.
        while (end > 0 && bytes[end].toInt() and 0xC0 == 0x80) end--
        return bytes.decodeToString(0, end)
    }
}
