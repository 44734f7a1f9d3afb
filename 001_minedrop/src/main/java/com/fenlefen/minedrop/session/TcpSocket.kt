/*
 * Wraps a blocking java.net.Socket in suspend functions that run on the IO dispatcher and rethrow
 * IOExceptions as TransportException. The companion connect opens the socket under a timeout,
 * readFully and writeFully then move exact byte ranges, and readTimeout bounds how long each
 * blocking read may wait.
 */
package com.fenlefen.minedrop.session

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class TcpSocket(private val socket: Socket) {
    suspend fun readFully(
        buffer: ByteArray,
        offset: Int = 0,
        length: Int = buffer.size - offset,
    ) = withContext(Dispatchers.IO) {
        checkBuffer(buffer, offset, length)
        try {
            val stream = socket.getInputStream()
            var total = 0
            while (total < length) {
                // A blocking read cannot see coroutine cancellation, so cancellation is checked
                // before each read.
                currentCoroutineContext().ensureActive()
                val count = stream.read(buffer, offset + total, length - total)
                // A negative count means the peer closed the stream, and total reports how many
                // bytes arrived first.
                if (count < 0) throw EndOfStream(total)
                total += count
            }
        } catch (error: IOException) {
            // If the coroutine was cancelled, this rethrows the cancellation instead of reporting
            // it as a transport failure.
            currentCoroutineContext().ensureActive()
            throw TransportException("TCP read failed", error)
        }
    }

    suspend fun writeFully(
        buffer: ByteArray,
        offset: Int = 0,
        length: Int = buffer.size - offset,
    ) = withContext(Dispatchers.IO) {
        checkBuffer(buffer, offset, length)
        try {
            // The socket stream's write sends all length bytes before returning, so no loop is
            // needed here.
            socket.getOutputStream().write(buffer, offset, length)
        } catch (error: IOException) {
            throw TransportException("TCP write failed", error)
        }
    }

    var readTimeout: Long
        get() = socket.soTimeout.toLong()
        /**
         * The JvmName keeps this setter's JVM signature from clashing with the setReadTimeout
         * function below.
         */
        @JvmName("assignReadTimeout") set(value) = setReadTimeout(value)

    fun setReadTimeout(milliseconds: Long) {
        checkTimeout(milliseconds)
        try {
            socket.soTimeout = milliseconds.toInt()
        } catch (error: IOException) {
            throw TransportException("TCP timeout setup failed", error)
        }
    }

    fun close() {
        try { socket.close() }
        catch (error: IOException) { throw TransportException("TCP socket close failed", error) }
    }

    companion object {
        suspend fun connect(host: String, port: Int, timeoutMs: Long): TcpSocket =
            withContext(Dispatchers.IO) {
                checkTimeout(timeoutMs)
                if (port !in 1..65_535) throw TransportException("invalid TCP port")
                val socket = Socket()
                try {
                    socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
                    TcpSocket(socket)
                } catch (error: IOException) {
                    // Closes the unconnected socket so a failed connect does not leave it open.
                    socket.close()
                    throw TransportException("TCP connect failed", error)
                }
            }
    }
}
