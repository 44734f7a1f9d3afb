package com.fenlefen.minedrop.transfer

import kotlinx.serialization.Serializable

/** The kind of content being transferred. */
@Serializable
enum class TransferContentKind {
    /**
     * Serialized by constant name, so renaming a constant changes its wire form.
     */
    FILE,
    FOLDER,
    PHOTO,
    VIDEO,
    TEXT,
    LINK,
}
