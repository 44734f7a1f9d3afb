/*
 * Maps a file name's extension to a media type, ignoring case. It returns null for names with no
 * dot or with an extension not in the list.
 */
package com.fenlefen.minedrop.transfer

import java.util.Locale

/**
 * Locale.ROOT keeps the lowercasing the same on every device locale.
 */
fun mediaTypeFromName(name: String): String? =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "avif" -> "image/avif"
        "avi" -> "video/x-msvideo"
        "bmp" -> "image/bmp"
        "gif" -> "image/gif"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "jpe", "jpeg", "jpg" -> "image/jpeg"
        "m4v" -> "video/x-m4v"
        "mkv" -> "video/x-matroska"
        "mov", "qt" -> "video/quicktime"
        "mp4" -> "video/mp4"
        "png" -> "image/png"
        "tif", "tiff" -> "image/tiff"
        "txt" -> "text/plain"
        "webm" -> "video/webm"
        "webp" -> "image/webp"
        else -> null
    }
