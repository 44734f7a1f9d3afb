package com.fenlefen.minedrop.noise

/** Handshake message tokens. */
internal enum class Token { E, S, EE, ES, SE, SS, PSK }
