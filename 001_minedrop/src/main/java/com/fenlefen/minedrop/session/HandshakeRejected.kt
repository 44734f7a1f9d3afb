/*
 * Signals a failed handshake as a TransportException, optionally carrying its cause.
 */
package com.fenlefen.minedrop.session

class HandshakeRejected(cause: Throwable? = null) : TransportException("handshake rejected", cause)
