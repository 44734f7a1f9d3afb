/*
 * An immutable value class for a receive prompt; its byte count is nullable, unlike its item
 * count.
 */
package com.fenlefen.minedrop.ui

data class ReceivePrompt(
    val jobId: String,
    val name: String,
    val items: Int,
    val bytes: Long?,
    val destination: String,
    val names: List<String>,
)
