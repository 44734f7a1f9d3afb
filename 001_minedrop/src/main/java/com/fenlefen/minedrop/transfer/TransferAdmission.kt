package com.fenlefen.minedrop.transfer

/**
 * Builds a fresh manifest from the same id, roots and entries, so later changes to this object's
 * properties do not reach the copy.
 */
internal fun TransferManifest.snapshot(): TransferManifest =
    TransferManifest(transferId = transferId, rootIds = rootIds, entries = entries)
