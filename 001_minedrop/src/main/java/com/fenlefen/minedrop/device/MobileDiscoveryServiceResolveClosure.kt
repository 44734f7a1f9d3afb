/*
 * Resolves the device behind one service id. It re-resolves each record whose advertisement
 * carries the matching identity hint, drops records that resolve to nothing, to this device's own
 * hint or to no endpoints, and then republishes the device list. The generation read at the start
 * lets it give up with null when discovery is stopped or restarted while a resolve is suspended.
 */
package com.fenlefen.minedrop.device

import kotlinx.coroutines.CoroutineScope

internal class MobileDiscoveryServiceResolveClosure(
    private val service: MobileDiscoveryService,
    private val serviceId: String,
) : suspend (CoroutineScope) -> DiscoveredDevice? {
    override suspend fun invoke(scope: CoroutineScope): DiscoveredDevice? {
        val active = service.session ?: return null
        val token = service.generation
        // The matching keys are collected into a list first, because the loop removes and
        // reinserts entries in records.
        service.records.values
            .filter { "mdns:${it.advertisement.identityHint}" == serviceId }
            .map { it.key }
            .forEach { key ->
                val observed = service.records[key] ?: return@forEach
                val record = active.resolve(key)
                // Discovery was restarted or stopped while resolving.
                if (token != service.generation) return null
                // Skip entries replaced while resolving.
                if (service.records[key] !== observed) return@forEach
                if (record == null || record.advertisement.identityHint == service.ownHint || record.endpoints.isEmpty()) {
                    service.records.remove(key)
                } else {
                    service.records.remove(key)
                    service.records[key] = record
                }
            }
        // When discovery has left SEARCHING, the method returns null without publishing the
        // updated list.
        if (service.state.value.status != DiscoveryStatus.SEARCHING) return null
        service.mutableState.value = service.state.value.copy(devices = service.devices())
        return service.state.value.devices.firstOrNull { it.serviceId == serviceId }
    }
}
