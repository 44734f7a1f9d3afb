package com.fenlefen.minedrop.session

/** Milliseconds since the Unix epoch. */
typealias TimestampMs = Long
