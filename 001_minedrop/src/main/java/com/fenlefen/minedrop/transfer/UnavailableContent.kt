package com.fenlefen.minedrop.transfer

/**
 * An entry whose content cannot be accessed, with the [reason] why.
 * The [name] must not be blank.
 */
data class UnavailableContent(val name: String, val reason: ContentAccessFailure) {
    init {
        // Whitespace-only names are rejected too, not just empty ones.
        require(name.isNotBlank()) { "unavailable content name is empty" }
    }
}
