package com.fenlefen.minedrop.transfer

/** Thrown when selected content is no longer available. */
class ContentPreflightFailed(
    val unavailable: List<UnavailableContent>,
) : Exception("selected content is no longer available")
