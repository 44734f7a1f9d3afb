/*
 * Holds one local_identity row: id, static byte arrays, creation time.
 */
package com.fenlefen.minedrop.store

data class Local_identity(
    val id: Long,
    val static_private: ByteArray,
    val static_public: ByteArray,
    val created_at: Long,
)
