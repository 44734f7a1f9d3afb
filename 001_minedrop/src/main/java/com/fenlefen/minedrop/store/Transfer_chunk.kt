/*
 * Holds one chunk of a job entry: its index, byte size and digest.
 */
package com.fenlefen.minedrop.store

data class Transfer_chunk(
    val job_id: Long,
    val entry_id: String,
    val idx: Long,
    val size: Long,
    val digest: ByteArray,
)
