/*
 * Validated discovery snapshot: status, devices seen and optional failure text.
 */
package com.fenlefen.minedrop.device

data class DiscoveryState(
    val status: DiscoveryStatus,
    val devices: List<DiscoveredDevice> = emptyList(),
    val failure: String? = null,
) {
    init {
        // Each serviceId may appear once.
        require(devices.map { it.serviceId }.distinct().size == devices.size) {
            "duplicate discovery service id"
        }
        // Failure text is required exactly when FAILED: NETWORK_UNAVAILABLE with text throws,
        // FAILED without it throws.
        require((status == DiscoveryStatus.FAILED) == (failure != null)) {
            "discovery failure does not match status"
        }
        failure?.let { require(it.isNotBlank()) { "discovery failure is empty" } }
    }
}
