/*
 * Content reader that can also select content by kind and export received entries.
 */
package com.fenlefen.minedrop.transfer

interface PlatformContentAccess : ContentReader {
    suspend fun select(kind: TransferContentKind, transferId: String): SelectedContent?
    suspend fun export(entry: TransferEntry, savedPath: String): String?
}
