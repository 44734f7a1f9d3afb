package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.session.TransportException

/**
 * Raised when the remote side cancels a transfer.
 */
class TransferCancelled : TransportException("transfer was cancelled")
