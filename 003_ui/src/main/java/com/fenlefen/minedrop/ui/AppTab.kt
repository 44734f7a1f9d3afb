/*
 * Lists the app's three tabs, each pairing a display label with an icon.
 */
package com.fenlefen.minedrop.ui

internal enum class AppTab(val label: String, val icon: MineDropIcon) {
    TRANSFER("MineDrop", MineDropIcon.Transfer),
    HISTORY("Geçmiş", MineDropIcon.History),
    SETTINGS("Ayarlar", MineDropIcon.Settings)
}
