/*
 * Sealed base exception with a message and an optional cause.
 */
package com.fenlefen.minedrop.session

sealed class PairUriException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
