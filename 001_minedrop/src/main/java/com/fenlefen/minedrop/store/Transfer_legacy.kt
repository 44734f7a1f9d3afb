/*
 * Immutable summary of one finished transfer: peer, direction, finish time and its counters.
 */
package com.fenlefen.minedrop.store

data class Transfer_legacy(
    val source_id: String,
    val direction: String,
    val peer_name: String,
    val finished_at: Long,
    val sent: Long,
    val skipped: Long,
    val failed: Long,
    val bytes: Long,
    val completed: Long
)
