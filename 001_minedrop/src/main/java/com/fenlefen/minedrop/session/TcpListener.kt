/*
 * Wraps a ServerSocket so that binding and accepting run on the IO dispatcher, turning IOException
 * into TransportException. Callers create it with bind, accept connections as TcpSocket, then
 * close it.
 */
package com.fenlefen.minedrop.session

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TcpListener private constructor(private val server: ServerSocket) {
    /**
     * With port 0, this reports the port the system picked.
     */
    val boundPort: Int get() = server.localPort

    /**
     * Blocks an IO thread until a client connects.
     */
    suspend fun accept(): TcpSocket = withContext(Dispatchers.IO) {
        try {
            TcpSocket(server.accept())
        } catch (error: IOException) {
            throw TransportException("TCP accept failed", error)
        }
    }

    fun close() {
        try {
            server.close()
        } catch (error: IOException) {
            throw TransportException("TCP listener close failed", error)
        }
    }

    companion object {
        suspend fun bind(host: String, port: Int): TcpListener = withContext(Dispatchers.IO) {
            if (port !in 0..65535) throw TransportException("invalid TCP port")
            val server = ServerSocket()
            try {
                server.reuseAddress = true
                server.bind(InetSocketAddress(host, port))
                TcpListener(server)
            } catch (error: IOException) {
                // Closes the unbound socket so a failed bind leaks nothing.
                server.close()
                throw TransportException("TCP bind failed", error)
            }
        }
    }
}
