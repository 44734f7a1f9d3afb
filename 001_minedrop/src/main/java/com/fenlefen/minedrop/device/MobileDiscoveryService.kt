/*
 * Tracks nearby devices for one discovery session at a time and publishes the results as a
 * StateFlow. begin normalizes the optional advertisement and skips the restart when an identical
 * search is already running. Otherwise it stops the old session and opens a new one through open,
 * passing a callback object. Those callbacks edit records, and devices() folds the records into
 * one DiscoveredDevice per identity hint. A generation token captured at start turns callbacks
 * from an older session into no-ops, and each shown entry point switches to Dispatchers.Main
 * first.
 */
package com.fenlefen.minedrop.device

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MobileDiscoveryService(
    internal val open: (DeviceAdvertisement?, DiscoveryEvents) -> MobileDiscoverySession,
) : DiscoveryService {
    internal val mutableState = MutableStateFlow(DiscoveryState(DiscoveryStatus.STOPPED))
    override val state: StateFlow<DiscoveryState> = mutableState.asStateFlow()

    internal var session: MobileDiscoverySession? = null
    /**
     * Callbacks whose captured token no longer equals this value are ignored.
     */
    internal var generation: Long = 0
    internal var ownHint: String? = null
    internal var published: DeviceAdvertisement? = null
    /**
     * Keyed by record key. Insertion order matters because devices() takes the last record of each
     * identity as its current advertisement.
     */
    internal val records = linkedMapOf<String, DiscoveryRecord>()

    /** Searches for other devices without publishing an own advertisement. */
    suspend fun browse(identityHint: String) = begin(identityHint, null)

    override suspend fun start(advertisement: DeviceAdvertisement) =
        begin(advertisement.identityHint, advertisement)

    override suspend fun update(advertisement: DeviceAdvertisement) =
        withContext(Dispatchers.Main, MobileDiscoveryServiceUpdateClosure(this, advertisement))

    internal suspend fun begin(identityHint: String, advertisement: DeviceAdvertisement?) =
        withContext(Dispatchers.Main) {
            // The return values are discarded, so any exception these calls raise escapes before
            // the running session is stopped.
            DiscoveryTxt.instanceName(identityHint)
            advertisement?.let(DiscoveryTxt::encode)
            // Rebuilt with toSet so the stored copy does not hold the caller's collection
            // instances.
            val normalized = advertisement?.copy(
                versions = advertisement.versions.toSet(),
                capabilities = advertisement.capabilities.toSet(),
            )
            // Repeating a start with the same hint and advertisement while SEARCHING keeps the
            // running session instead of restarting it.
            if (session != null && ownHint == identityHint && published == normalized &&
                state.value.status == DiscoveryStatus.SEARCHING
            ) {
                return@withContext
            }
            stop()
            ownHint = identityHint
            published = normalized
            mutableState.value = DiscoveryState(DiscoveryStatus.STARTING)
            val token = generation
            val events = object : DiscoveryEvents {
                override fun status(status: DiscoveryStatus, failure: String?) {
                    if (token != generation) return
                    // Leaving SEARCHING drops all records, so STARTING, FAILED and other statuses
                    // publish an empty device list.
                    if (status != DiscoveryStatus.SEARCHING) records.clear()
                    mutableState.value = DiscoveryState(
                        status = status,
                        devices = devices(),
                        failure = failure,
                    )
                }

                override fun found(record: DiscoveryRecord) {
                    if (token != generation || state.value.status != DiscoveryStatus.SEARCHING) {
                        return
                    }
                    // Own advertisements and records without endpoints are removed rather than
                    // stored.
                    if (record.advertisement.identityHint == ownHint || record.endpoints.isEmpty()) {
                        records.remove(record.key)
                    } else {
                        // Removing before inserting moves an updated key to the end of the linked
                        // map. With records k1 then k2 for one identity, refreshing k1 makes it
                        // last, so its advertisement wins in devices().
                        records.remove(record.key)
                        records[record.key] = record
                    }
                    mutableState.value = DiscoveryState(DiscoveryStatus.SEARCHING, devices())
                }

                override fun lost(key: String) {
                    if (token != generation) return
                    records.remove(key)
                    // copy keeps the current status and failure, so only the device list changes.
                    mutableState.value = state.value.copy(devices = devices())
                }
            }
            try {
                session = open(normalized, events)
            } catch (failure: Exception) {
                // Cancellation propagates. Other errors become a FAILED state carrying the
                // message, and session is not assigned.
                if (failure is CancellationException) throw failure
                events.status(DiscoveryStatus.FAILED, failure.message ?: "discovery start failed")
            }
        }

    override suspend fun resolve(serviceId: String): DiscoveredDevice? =
        withContext(Dispatchers.Main, MobileDiscoveryServiceResolveClosure(this, serviceId))

    suspend fun permissionDenied() = withContext(Dispatchers.Main) {
        stop()
        // Set after stop so this status replaces whatever stop published.
        mutableState.value = DiscoveryState(DiscoveryStatus.PERMISSION_DENIED)
    }

    override suspend fun stop() =
        withContext(Dispatchers.Main, MobileDiscoveryServiceStopClosure(this))

    internal fun devices(): List<DiscoveredDevice> =
        records.values.groupBy { it.advertisement.identityHint }.map { (hint, grouped) ->
            val advertisement = grouped.last().advertisement
            DiscoveredDevice(
                serviceId = "mdns:$hint",
                advertisement = advertisement,
                endpoints = grouped
                    .filter { it.advertisement.port == advertisement.port }
                    .flatMap(DiscoveryRecord::endpoints).toSet(),
            )
        }.sortedWith(compareBy({ it.advertisement.name }, DiscoveredDevice::serviceId))
}
