package com.fenlefen.minedrop.transfer

/** Whether this device sends or receives an approved transfer. */
enum class TransferDirection {
    /**
     * Approved sends are created with SEND.
     */
    SEND,
    RECEIVE,
}
