/*
 * Holds the digest of one chunk, identified by its asset_id and idx.
 */
package com.fenlefen.minedrop.store

data class Received_chunk(
    val asset_id: Long,
    val idx: Long,
    val digest: ByteArray
)
