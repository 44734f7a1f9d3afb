/*
 * Enumerates the four kinds of content a user can pick, each with a display label.
 */
package com.fenlefen.minedrop.ui

enum class ContentChoice(val label: String) {
    FILES("Dosya"),
    FOLDER("Klasör"),
    MEDIA("Fotoğraf / Video"),
    TEXT("Metin / Bağlantı")
}
