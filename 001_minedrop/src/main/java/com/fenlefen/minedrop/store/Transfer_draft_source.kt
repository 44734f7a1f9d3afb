/*
 * Ties one entry of a draft transfer to its source token and optional version.
 */
package com.fenlefen.minedrop.store

data class Transfer_draft_source(
  val transfer_id: String,
  val entry_id: String,
  val source_token: String,
  val source_version: String?,
)
