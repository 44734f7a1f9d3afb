/*
 * Validates a transfer's roots and entries once, in init, and derives byte totals from entry
 * sizes. Blank ids, empty lists, duplicate ids or paths, and entries whose parent path is not a
 * folder entry are all rejected.
 */
package com.fenlefen.minedrop.transfer

class TransferManifest(
    val transferId: String,
    rootIds: List<String>,
    entries: List<TransferEntry>,
) {
    val rootIds: List<String> = rootIds.toList()
    val entries: List<TransferEntry> = entries.toList()
    val knownBytes: Long
    val totalBytes: Long?

    init {
        require(transferId.isNotBlank()) { "transfer id is empty" }
        require(rootIds.isNotEmpty() && entries.isNotEmpty()) { "empty transfer manifest" }
        val byId = entries.associateBy { it.id }
        val byPath = entries.associateBy { it.relativePath }
        require(byId.size == entries.size) { "duplicate entry id" }
        require(byPath.size == entries.size) { "duplicate entry path" }
        require(rootIds.distinct().size == rootIds.size) { "duplicate root id" }
        require(rootIds.all(byId::containsKey)) { "unknown root id" }
        // A top-level entry has no slash in its path, so the root set must equal exactly the set
        // of such entries.
        require(entries.filter { '/' !in it.relativePath }.map { it.id }.toSet() == rootIds.toSet()) {
            "roots must match top-level entries"
        }
        entries.filter { '/' in it.relativePath }.forEach { entry ->
            val parentPath = entry.relativePath.substringBeforeLast('/')
            require(byPath[parentPath]?.kind == TransferContentKind.FOLDER) { "entry parent must be a folder" }
        }
        val declaredBytes = entries.fold(0L) { total, entry ->
            require((entry.size ?: 0L) <= Long.MAX_VALUE - total) { "manifest size overflow" }
            total + (entry.size ?: 0L)
        }
        knownBytes = declaredBytes
        // A null size counts as zero in knownBytes, while totalBytes becomes null if any size is
        // null.
        totalBytes = declaredBytes.takeIf { entries.all { it.size != null } }
    }

    companion object {
        const val PROTOCOL_VERSION = 2
        const val CONSENT_TIMEOUT_MS = 60_000L
    }
}
