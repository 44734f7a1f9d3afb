/*
 * Exception that carries a typed content access failure reason.
 */
package com.fenlefen.minedrop.transfer

class ContentAccessException(
    val reason: ContentAccessFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
