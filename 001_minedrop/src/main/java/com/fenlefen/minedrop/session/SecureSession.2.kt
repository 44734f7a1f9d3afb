package com.fenlefen.minedrop.session

// Noise frames are prefixed with a 2-byte big-endian length.
internal suspend fun readNoiseMessage(socket: TcpSocket, rejectEmptyReply: Boolean = false): ByteArray {
    val header = ByteArray(2)
    try {
        socket.readFully(header)
    } catch (e: EndOfStream) {
        // With rejectEmptyReply, a peer that closes before sending any byte is reported as a
        // handshake rejection; a partial header stays an EndOfStream.
        if (rejectEmptyReply && e.bytesRead == 0) throw HandshakeRejected(e)
        throw e
    }
    // Bytes are signed, so each is masked to 0..255 first; header 0x01 0x2C gives 300.
    val length = ((header[0].toInt() and 0xff) shl 8) or (header[1].toInt() and 0xff)
    if (length == 0) throw TransportException("empty Noise frame")
    return ByteArray(length).also { socket.readFully(it) }
}

internal suspend fun writeNoiseMessage(socket: TcpSocket, message: ByteArray) {
    // The 2-byte prefix caps frames at 65535, and a zero length is refused on read.
    if (message.size !in 1..65535) throw TransportException("invalid Noise frame size")
    val header = ByteArray(2)
    header[0] = (message.size ushr 8).toByte()
    header[1] = message.size.toByte()
    socket.writeFully(header)
    socket.writeFully(message)
}

internal suspend fun TcpSocket.readNoiseMessage(): ByteArray = readNoiseMessage(this)

@JvmName("writeNoiseMessageTo")
internal suspend fun TcpSocket.writeNoiseMessage(message: ByteArray) = writeNoiseMessage(this, message)
