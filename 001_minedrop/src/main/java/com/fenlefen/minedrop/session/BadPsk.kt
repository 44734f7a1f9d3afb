package com.fenlefen.minedrop.session

/** Unparseable pairing uri(psk). */
class BadPsk : PairUriException("invalid pairing key")
