/*
 * Immutable value pairing a host string with an adapter string.
 */
package com.fenlefen.minedrop.desktop

data class NetworkAddress(val host: String, val adapter: String)
