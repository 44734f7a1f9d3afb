package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.device.DiscoveredDevice
import kotlinx.coroutines.flow.StateFlow

/**
 * Orchestrates file transfers as jobs between devices.
 */
interface TransferCoordinator {

    /** All known transfer jobs. */
    val jobs: StateFlow<List<TransferJob>>

    /**
     * Queues [content] for delivery to [target].
     */
    suspend fun enqueue(content: SelectedContent, target: DiscoveredDevice)

    /** Confirms whether the displayed peer identity matches. */
    suspend fun confirmIdentity(transferId: String, matches: Boolean)

    /** Accepts an incoming offer. */
    suspend fun accept(transferId: String)

    /** Rejects an incoming offer. */
    suspend fun reject(transferId: String)

    /** Pauses a job. */
    suspend fun pause(transferId: String)

    /** Resumes a paused job. */
    suspend fun resume(transferId: String)

    /** Cancels a job. */
    suspend fun cancel(transferId: String)
}
