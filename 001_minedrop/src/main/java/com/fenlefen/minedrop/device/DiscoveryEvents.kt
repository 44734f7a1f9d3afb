/*
 * Receives discovery status changes, found records, and losses identified by key.
 */
package com.fenlefen.minedrop.device

interface DiscoveryEvents {
    fun status(status: DiscoveryStatus, failure: String? = null)
    fun found(record: DiscoveryRecord)
    fun lost(key: String)
}
