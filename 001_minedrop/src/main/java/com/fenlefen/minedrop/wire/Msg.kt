package com.fenlefen.minedrop.wire

/** A file-server control-channel message. */
sealed interface Msg
