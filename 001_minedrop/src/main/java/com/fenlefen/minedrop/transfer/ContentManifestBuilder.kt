/*
 * Collects transfer entries and their content sources into a manifest. Each entry gets a relative
 * path under its folder parent that is unique within this builder. Entries are added one at a time
 * or copied from an existing selection. A copy walks the selection's tree depth-first, so each
 * parent is added before its children. Unreadable items are kept in a separate list. build then
 * puts the manifest, its root ids, the source map and that list into a SelectedContent.
 */
package com.fenlefen.minedrop.transfer

import com.fenlefen.minedrop.crypto.Blake2b
import com.fenlefen.minedrop.crypto.Sodium

/** Builds a transfer manifest together with the sources of its readable entries. */
class ContentManifestBuilder(val transferId: String = newTransferId()) {
    /**
     * Order matters here. Entry ids come from this list's size, and a parent must already be in
     * the list before its children.
     */
    private val entries = mutableListOf<TransferEntry>()
    private val references = mutableMapOf<String, ContentReference>()
    private val unavailable = mutableListOf<UnavailableContent>()

    /** Adds an item or folder; clashing paths get a numbered suffix. */
    fun add(
        name: String,
        kind: TransferContentKind,
        size: Long?,
        reference: ContentReference? = null,
        parentId: String? = null,
        mediaType: String? = null,
    ): TransferEntry {
        // Folders must have no source, and every other kind must have one.
        require((kind == TransferContentKind.FOLDER) == (reference == null)) {
            "readable entries need a source"
        }
        val parent = parentId?.let { id ->
            entries.firstOrNull { it.id == id } ?: error("unknown parent entry")
        }
        require(parent == null || parent.kind == TransferContentKind.FOLDER) {
            "entry parent must be a folder"
        }
        val directory = parent?.relativePath?.let { "$it/" } ?: ""
        val safeName = SafeName.file(name)
        var path = directory + safeName
        var suffix = 1
        // A taken path is retried with suffix 1, then 2, and so on until the path is free.
        while (entries.any { it.relativePath == path }) {
            path = directory + SafeName.withSuffix(safeName, suffix++)
        }
        // When a source has a version, the hex of the first 16 bytes of its BLAKE2b-256 hash is
        // appended to the id.
        val versionSuffix = reference?.version
            ?.let { "-${Blake2b.hash256(it.encodeToByteArray()).copyOfRange(0, 16).toHexString()}" }
            .orEmpty()
        // The fourth entry added without a version gets the id e3.
        val entry = TransferEntry(
            id = "e${entries.size}$versionSuffix",
            relativePath = path,
            kind = kind,
            size = size,
            mediaType = mediaType,
        )
        entries += entry
        if (reference != null) references[entry.id] = reference
        return entry
    }

    fun unavailable(name: String, reason: ContentAccessFailure) {
        unavailable += UnavailableContent(name, reason)
    }

    fun include(content: SelectedContent) {
        val source = content.manifest
        val byId = source.entries.associateBy { it.id }
        // Maps each source folder path to the id it got here, because renaming can change the
        // path.
        val parentsByPath = mutableMapOf<String, String>()
        val pending = ArrayDeque(source.rootIds.map(byId::getValue))
        while (pending.isNotEmpty()) {
            val entry = pending.removeFirst()
            val sourceParentPath = entry.relativePath.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }
            val parent = sourceParentPath?.let(parentsByPath::getValue)
            val copied = add(
                entry.relativePath.substringAfterLast('/'),
                entry.kind,
                entry.size,
                content.sources[entry.id],
                parent,
                entry.mediaType,
            )
            parentsByPath[entry.relativePath] = copied.id
            if (entry.kind == TransferContentKind.FOLDER) {
                // Children are pushed to the front in reverse. This way they are handled in source
                // order, before the folder's later siblings.
                source.entries
                    .filter { it.relativePath.substringBeforeLast('/', "") == entry.relativePath }
                    .asReversed()
                    .forEach(pending::addFirst)
            }
        }
        unavailable += content.unavailable
    }

    /** Fails with [NoAvailableContent] when only unavailable items were collected. */
    fun build(allowPartialSelection: Boolean = false): SelectedContent {
        // A builder with nothing added and nothing unavailable still builds an empty manifest.
        if (entries.isEmpty() && unavailable.isNotEmpty()) {
            throw NoAvailableContent(unavailable.toList())
        }
        val roots = entries
            .filter { !it.relativePath.contains('/') }
            .map(TransferEntry::id)
        val manifest = TransferManifest(transferId, roots, entries)
        return SelectedContent(manifest, references, unavailable, allowPartialSelection)
    }
}

/** 16 random bytes from Sodium, hex-encoded. */
fun newTransferId(): String = Sodium.randomBytes(16).toHexString()
