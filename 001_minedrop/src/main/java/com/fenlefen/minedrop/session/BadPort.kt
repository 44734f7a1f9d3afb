package com.fenlefen.minedrop.session

/** Unparseable pairing uri(port). */
class BadPort : PairUriException("invalid pairing port")
