/*
 * Names the four causes for which a transfer may be paused.
 */
package com.fenlefen.minedrop.transfer

enum class TransferPauseReason { USER, BACKGROUND, NETWORK, PROCESS_RESTART }
