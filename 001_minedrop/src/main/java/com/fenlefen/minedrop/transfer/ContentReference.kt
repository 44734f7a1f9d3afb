/*
 * Names a content source by a token and an optional version, and rejects blank values when
 * constructed.
 */
package com.fenlefen.minedrop.transfer

data class ContentReference(
    val token: String,
    val version: String?,
) {
    init {
        require(token.isNotBlank()) { "content token is empty" }
        require(version == null || version.isNotBlank()) { "content version is empty" }
    }
}
