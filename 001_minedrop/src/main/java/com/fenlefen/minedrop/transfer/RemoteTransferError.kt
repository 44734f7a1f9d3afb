/*
 * Wraps a wire ErrorCode in an Exception whose message names that code.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.ErrorCode

class RemoteTransferError(val code: ErrorCode) : Exception("remote transfer error: $code")
