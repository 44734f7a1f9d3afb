/*
 * Reads one selector byte from the socket, with the listener's handshake timeout applied to the
 * read.
 */
package com.fenlefen.minedrop.session

internal class ListenerServeSelectorClosure(
    private val socket: TcpSocket,
    private val listener: Listener,
) : suspend () -> Int {
    override suspend fun invoke(): Int {
        this.socket.readTimeout = listener.config.handshakeMs
        val selectorByte = ByteArray(1)
        this.socket.readFully(selectorByte)
        // The conversion keeps the byte's sign, so 0xFF returns -1, not 255.
        return selectorByte[0].toInt()
    }
}
