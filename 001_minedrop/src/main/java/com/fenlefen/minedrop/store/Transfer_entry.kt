/*
 * Records one entry of a job: relative path, kind, source, saved path, state, byte count, and
 * nullable size, failure and digest.
 */
package com.fenlefen.minedrop.store

data class Transfer_entry(
  val job_id: Long,
  val entry_id: String,
  val relative_path: String,
  val kind: String,
  val size: Long?,
  val source_token: String?,
  val source_version: String?,
  val saved_path: String?,
  val state: String,
  val bytes: Long,
  val failure: String?,
  val digest: ByteArray?,
)
