/*
 * Pairing error for a URI that lacks a required parameter; it names the missing parameter.
 */
package com.fenlefen.minedrop.session

class MissingParam(
    val parameter: String
) : PairUriException("missing pairing parameter: $parameter")
