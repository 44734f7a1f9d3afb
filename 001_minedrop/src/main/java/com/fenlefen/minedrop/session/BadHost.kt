package com.fenlefen.minedrop.session

/** Unparseable pairing uri(host). */
class BadHost : PairUriException("invalid pairing host")
