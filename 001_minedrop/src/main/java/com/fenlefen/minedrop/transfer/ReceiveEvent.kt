/*
 * Receive events keyed by source: resumed with a have count, rejected, or finished with a status
 * and optional relative path.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.wire.AssetStatus

sealed interface ReceiveEvent {
    data class Resumed(val sourceKey: String, val have: Int) : ReceiveEvent
    data class Rejected(val sourceKey: String) : ReceiveEvent
    data class Result(val sourceKey: String, val status: AssetStatus, val relPath: String?) : ReceiveEvent
}
