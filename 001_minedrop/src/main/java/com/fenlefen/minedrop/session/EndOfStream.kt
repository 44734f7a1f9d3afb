package com.fenlefen.minedrop.session

/** The TCP stream ended after [bytesRead] bytes. */
class EndOfStream(val bytesRead: Int) : TransportException("TCP end of stream after $bytesRead bytes")
