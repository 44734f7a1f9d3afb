/*
 * Exception that carries only a message about a protocol violation.
 */
package com.fenlefen.minedrop.transfer

class ProtocolViolation(message: String) : Exception(message)
