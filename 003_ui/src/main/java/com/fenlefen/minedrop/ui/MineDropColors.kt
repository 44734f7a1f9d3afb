/*
 * A fixed light palette of ARGB colors. MineDropTheme maps most of them into the Material scheme,
 * but Surface, AccentLight and the three Info colors are not part of it.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.ui.graphics.Color

object MineDropColors {
    val Background = Color.White
    val Surface = Color(0xFFF7F8FA)
    val Text = Color(0xFF1A1A1A)
    val Secondary = Color(0xFF555555)
    val Border = Color(0xFFE0E0E0)
    val Accent = Color(0xFF059669)
    val AccentLight = Color(0xFFD1FAE5)
    val Info = Color(0xFFEEF6FF)
    val InfoBorder = Color(0xFFC5DDF5)
    val InfoText = Color(0xFF1A5FA0)
    val Error = Color(0xFFDC2626)
}
