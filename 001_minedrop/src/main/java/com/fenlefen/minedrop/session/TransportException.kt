package com.fenlefen.minedrop.session

/** A connection or session failure; the subclasses say which. */
open class TransportException(message: String, cause: Throwable? = null) : Exception(message, cause)
