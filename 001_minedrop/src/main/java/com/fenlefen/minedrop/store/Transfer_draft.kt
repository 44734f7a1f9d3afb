/*
 * Record of one transfer draft: target, remote name, manifest bytes with their digest, state,
 * nullable pause reason and failure, and timestamps.
 */
package com.fenlefen.minedrop.store

data class Transfer_draft(
  val transfer_id: String,
  val target: String,
  val remote_name: String,
  val manifest: ByteArray,
  val manifest_digest: String,
  val state: String,
  val pause_reason: String?,
  val failure: String?,
  val created_at: Long,
  val updated_at: Long,
)
