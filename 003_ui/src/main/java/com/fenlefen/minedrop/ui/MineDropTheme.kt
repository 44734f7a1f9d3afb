/*
 * Wraps content in a Material 3 light theme built from MineDropColors and Inter asset fonts.
 * MineDropTheme builds one font family holding four weights, derives nine text styles through
 * textStyle, and then installs them with the color scheme. monoStyle is separate: it gives 12sp
 * monospaced text that callers apply directly.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun MineDropTheme(content: @Composable () -> Unit) {
    // remember keeps the family across recompositions. Each weight has its own file, so every
    // FontWeight used below resolves to a matching face.
    val fonts = remember { FontFamily(assetFont("Inter-Regular.ttf", FontWeight.Normal), assetFont("Inter-Medium.ttf", FontWeight.Medium), assetFont("Inter-SemiBold.ttf", FontWeight.SemiBold), assetFont("Inter-Bold.ttf", FontWeight.Bold)) }
    val typography = remember {
        Typography(
            headlineSmall = textStyle(fonts, 24, 34, FontWeight.Bold),
            titleLarge = textStyle(fonts, 22, 28, FontWeight.Bold),
            titleMedium = textStyle(fonts, 16, 22, FontWeight.Bold),
            bodyLarge = textStyle(fonts, 14, 23),
            bodyMedium = textStyle(fonts, 13, 21),
            bodySmall = textStyle(fonts, 12, 19),
            labelLarge = textStyle(fonts, 14, 22, FontWeight.Medium),
            labelMedium = textStyle(fonts, 11, 16, FontWeight.SemiBold),
            labelSmall = textStyle(fonts, 10, 15, FontWeight.SemiBold)
        )
    }
    // surface is set to Background (white), not MineDropColors.Surface.
    MaterialTheme(colorScheme = lightColorScheme(primary = MineDropColors.Accent, onPrimary = Color.White, background = MineDropColors.Background, onBackground = MineDropColors.Text, surface = MineDropColors.Background, onSurface = MineDropColors.Text, onSurfaceVariant = MineDropColors.Secondary, error = MineDropColors.Error, outline = MineDropColors.Border), typography = typography) {
        // Lowers the minimum touch target from Material's default of 48dp to 44dp for everything
        // inside content.
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 44.dp) { content() }
    }
}

@Composable
fun monoStyle(): TextStyle {
    val mono = remember { FontFamily(assetFont("JetBrainsMono-Regular.ttf", FontWeight.Normal)) }
    return TextStyle(color = MineDropColors.Text, fontFamily = mono, fontSize = 12.sp, lineHeight = 20.sp)
}

/**
 * Color.Unspecified lets text take its color from the surrounding content. For example,
 * textStyle(fonts, 14, 23) gives 14sp text on 23sp lines at Normal weight.
 */
private fun textStyle(fonts: FontFamily, size: Int, line: Int, weight: FontWeight = FontWeight.Normal) =
    TextStyle(color = Color.Unspecified, fontFamily = fonts, fontSize = size.sp, lineHeight = line.sp, fontWeight = weight)
