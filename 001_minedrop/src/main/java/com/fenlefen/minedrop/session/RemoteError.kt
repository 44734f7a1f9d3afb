/*
 * Transport failure carrying the error code reported by the remote side.
 */
package com.fenlefen.minedrop.session

import com.fenlefen.minedrop.wire.ErrorCode

class RemoteError(
  val code: ErrorCode,
) : TransportException("remote error: $code")
