package com.fenlefen.minedrop.session

/** Unsupported pairing uri param(version). */
class BadVersion : PairUriException("unsupported pairing version")
