package com.fenlefen.minedrop.transfer

/**
 * A failure moving bytes into, out of, or through app storage, with the
 * [reason] reported for it and [cause] the originating exception.
 */
class TransferStorageException(
    val reason: TransferFailure,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
