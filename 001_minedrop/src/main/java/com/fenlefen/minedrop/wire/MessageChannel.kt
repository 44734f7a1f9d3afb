package com.fenlefen.minedrop.wire

/**
 * Message-oriented control channel; the transport-agnostic seam the
 * control plane depends on.
 */
interface MessageChannel {

    /** Sends [msg] as one logical message. */
    suspend fun send(msg: Msg)

    /** Suspends until the next logical message arrives and returns it. */
    suspend fun receive(): Msg

    /** Closes the channel. */
    suspend fun close()
}
