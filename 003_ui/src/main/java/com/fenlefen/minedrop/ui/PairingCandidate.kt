/*
 * An immutable value class that holds a name and a host string, compared by value.
 */
package com.fenlefen.minedrop.ui

data class PairingCandidate(
    val name: String,
    val host: String,
)
