/*
 * Categories of reasons a selected content source cannot be read.
 */
package com.fenlefen.minedrop.transfer

enum class ContentAccessFailure {
    UNAVAILABLE,
    ACCESS_REVOKED,
    SOURCE_CHANGED,
    IO_ERROR,
}
