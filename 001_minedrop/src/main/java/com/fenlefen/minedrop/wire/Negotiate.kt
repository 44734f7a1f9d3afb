package com.fenlefen.minedrop.wire

/** The highest protocol version both sides list, or null when they share none. */
fun negotiate(local: List<Int>, remote: List<Int>): Int? = local.filter { it in remote }.maxOrNull()
