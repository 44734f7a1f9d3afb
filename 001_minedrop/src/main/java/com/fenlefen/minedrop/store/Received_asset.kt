/*
 * Holds one received asset record linked to a peer by peer_id; size, digest and rel_path may be
 * null.
 */
package com.fenlefen.minedrop.store

data class Received_asset(
    val id: Long,
    val peer_id: Long,
    val source_key: String,
    val file_name: String,
    val created_at: Long,
    val size: Long?,
    val digest: ByteArray?,
    val rel_path: String?,
    val state: String,
    val updated_at: Long
)
