package com.fenlefen.minedrop.wire

/** The sender's key for one asset. */
typealias SourceKey = String
