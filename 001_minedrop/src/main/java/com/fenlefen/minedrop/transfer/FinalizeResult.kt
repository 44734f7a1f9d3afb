/*
 * Finalize outcomes: Verified carries a relative path, while Corrupt and IoError carry nothing.
 */
package com.fenlefen.minedrop.transfer

sealed interface FinalizeResult {
    data class Verified(val relPath: String) : FinalizeResult
    data object Corrupt : FinalizeResult
    data object IoError : FinalizeResult
}
