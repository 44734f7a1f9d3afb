/*
 * Immutable record of one stored transfer: peer key and name, direction, manifest with digest,
 * state, optional details and timestamps.
 */
package com.fenlefen.minedrop.store

/**
 * The generated equals and hashCode treat the ByteArray fields by reference, not by content.
 */
data class Transfer_job(
    val id: Long,
    val transfer_id: String,
    val remote_key: ByteArray,
    val remote_name: String,
    val direction: String,
    val manifest: ByteArray,
    val manifest_digest: String,
    val state: String,
    val pause_reason: String?,
    val rejection: String?,
    val failure: String?,
    val approval_epoch: Long?,
    val destination_root: String?,
    val directory: String?,
    val created_at: Long,
    val updated_at: Long
)
