/*
 * Runs the listener's serve loop on one socket inside the scope it is launched in, and returns
 * when serve returns.
 */
package com.fenlefen.minedrop.session

import kotlinx.coroutines.CoroutineScope

internal class ListenerRunClosure(
    private val listener: Listener,
    private val socket: TcpSocket,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        listener.serve(this.socket)
    }
}
