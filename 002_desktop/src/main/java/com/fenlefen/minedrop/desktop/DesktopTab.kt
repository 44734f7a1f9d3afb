/*
 * Names the desktop window's four tabs with their Turkish titles.
 */
package com.fenlefen.minedrop.desktop

private enum class DesktopTab(val title: String) {
    RECEIVE("Dosya al"),
    HISTORY("Geçmiş"),
    PEERS("Eşleştirilmiş cihazlar"),
    SETTINGS("Ayarlar"),
}
