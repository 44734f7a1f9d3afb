/*
 * Discovery phases; in DiscoveryState, PERMISSION_DENIED and NETWORK_UNAVAILABLE carry no failure
 * text.
 */
package com.fenlefen.minedrop.device

enum class DiscoveryStatus {
    STOPPED,
    STARTING,
    SEARCHING,
    PERMISSION_DENIED,
    NETWORK_UNAVAILABLE,
    FAILED,
}
