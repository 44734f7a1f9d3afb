/*
 * Pairs a manifest with one content source per non-folder entry, copying the given collections,
 * and reports whether sending may start despite unavailable items.
 */
package com.fenlefen.minedrop.transfer

class SelectedContent(
    val manifest: TransferManifest,
    sources: Map<String, ContentReference>,
    unavailable: List<UnavailableContent> = emptyList(),
    val allowPartialSelection: Boolean = false,
) {
    val sources = sources.toMap()
    val unavailable = unavailable.toList()

    init {
        val readable =
            manifest.entries
                .filter { it.kind != TransferContentKind.FOLDER }
                .map { it.id }
                .toSet()
        // Folder entries need no source; a missing or extra id fails construction with
        // IllegalArgumentException.
        require(this.sources.keys == readable) {
            "content sources must match readable manifest entries"
        }
    }

    val readyToSend: Boolean
        get() = unavailable.isEmpty() || allowPartialSelection
}
