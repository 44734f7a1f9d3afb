package com.fenlefen.minedrop.wire

/**
 * Thrown for wire-codec failures with a typed [ErrorCode].
 */
class WireException(
    val code: ErrorCode,
    detail: String? = null,
    cause: Throwable? = null,
) : Exception(detail, cause)
