package com.fenlefen.minedrop.session

/** Unparseable pairing uri. */
class BadUri : PairUriException("invalid pairing URI")
