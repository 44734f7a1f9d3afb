/*
 * Shared Compose building blocks for the MineDrop screens: buttons, bordered cards, device and
 * media rows, hint boxes, stat tiles and a fixed notice. Each draws its colours from
 * MineDropColors and its images through AssetIcon, and SummaryStat is built on MineDropCard. None
 * of them keeps state. Selection and enabled flags come in from callers, and taps go back out only
 * through the onClick and onSelect lambdas they are given.
 */
package com.fenlefen.minedrop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sizes the image from the icon's own size value, read as dp, so callers never pass a size. The
 * null contentDescription marks every icon as decorative, so accessibility services skip it and
 * the nearby text must carry the meaning.
 */
@Composable
fun AssetIcon(icon: MineDropIcon, modifier: Modifier = Modifier) {
    Image(
        painter = assetPainter(icon),
        contentDescription = null,
        modifier = modifier.size(icon.size.dp),
    )
}

@Composable
fun MineDropButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false,
) {
    // Both branches use the same 44dp minimum height, 4dp corners and padding, so switching
    // outlined never changes the button's footprint. The caller's modifier is extended with
    // fillMaxWidth, so a width set by the caller can still narrow it.
    if (outlined) {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().heightIn(min = 44.dp),
            enabled = enabled,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MineDropColors.Text),
            border = BorderStroke(1.dp, MineDropColors.Border),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    } else {
        // Only the disabled colours are overridden here, and the enabled colours come from the
        // theme. The outlined branch overrides only contentColor, so its disabled look stays at
        // the Material defaults.
        Button(
            onClick = onClick,
            modifier = modifier.fillMaxWidth().heightIn(min = 44.dp),
            enabled = enabled,
            shape = RoundedCornerShape(4.dp),
            colors = ButtonDefaults.buttonColors(
                disabledContainerColor = MineDropColors.AccentLight,
                disabledContentColor = MineDropColors.Secondary,
            ),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun QuietButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    // Takes no modifier, so it always fills the parent's width and keeps the theme's text-button
    // colours.
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        enabled = enabled,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun MineDropCard(
    modifier: Modifier = Modifier,
    shaded: Boolean = true,
    gap: Dp = 8.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The shaded flag picks MineDropColors.Surface over plain white. The content lambda runs in
    // ColumnScope, so callers can use weight or align on children, and gap sets the spacing
    // between them inside the 12dp padding.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = if (shaded) MineDropColors.Surface else Color.White,
        border = BorderStroke(1.dp, MineDropColors.Border),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(gap),
            content = content,
        )
    }
}

@Composable
fun DeviceCard(peerName: String, detail: String) {
    // Matches MineDropCard's shape and border but lays out a fixed icon-plus-text row instead of
    // taking caller content.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = MineDropColors.Surface,
        border = BorderStroke(1.dp, MineDropColors.Border),
    ) {
        Row(
            modifier = Modifier.heightIn(min = 82.dp).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AssetIcon(MineDropIcon.Computer)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = peerName,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(detail, style = MaterialTheme.typography.bodySmall, color = MineDropColors.Secondary)
            }
        }
    }
}

@Composable
fun MediaRow(
    label: String,
    count: Int,
    icon: MineDropIcon,
    selected: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // toggleable makes the whole row the touch target. A tap calls onSelect with the opposite of
    // selected, so the row changes only after the caller feeds the new value back, and
    // Role.Checkbox announces it as a checkbox.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = selected, role = Role.Checkbox, onValueChange = onSelect),
        shape = RoundedCornerShape(4.dp),
        color = Color.White,
        border = BorderStroke(1.dp, MineDropColors.Border),
    ) {
        Row(
            modifier = Modifier.heightIn(min = 74.dp).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AssetIcon(icon)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                // The suffix is "fotoğraf" only when the icon is MineDropIcon.Photo. Any other
                // icon, not only a video one, gets "video". For example, count 3 with Photo shows
                // formatCount(3) followed by " fotoğraf".
                Text(
                    text = "${formatCount(count)} ${if (icon == MineDropIcon.Photo) "fotoğraf" else "video"}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MineDropColors.Secondary,
                )
            }
            // Checkbox-like selection indicator
            Surface(
                modifier = Modifier.size(18.dp),
                shape = RoundedCornerShape(4.dp),
                color = if (selected) MineDropColors.Accent else Color.White,
                border = if (!selected) BorderStroke(1.dp, MineDropColors.Border) else null,
            ) {
                // When unselected the box is white with a border and no icon. When selected it is
                // filled with the accent colour, drops the border and draws the Selected icon.
                if (selected) AssetIcon(MineDropIcon.Selected)
            }
        }
    }
}

@Composable
fun InfoHint(message: String, error: Boolean = false) {
    // The error style uses literal colour values instead of MineDropColors, so theme changes do
    // not reach it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        color = if (error) Color(0xFFFEF2F2) else MineDropColors.Info,
        border = BorderStroke(1.dp, if (error) Color(0xFFFCA5A5) else MineDropColors.InfoBorder),
    ) {
        Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The info icon appears only in the non-error style. The weighted text then takes the
            // whole width left over, and Alignment.Top keeps the icon level with the first line of
            // wrapped text.
            if (!error) AssetIcon(MineDropIcon.Info)
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = if (error) Color(0xFF991B1B) else MineDropColors.InfoText,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
fun SummaryStat(value: String, label: String, modifier: Modifier = Modifier) {
    // Reuses the card unshaded with a 2dp gap, so the large accent value and its small label sit
    // close together.
    MineDropCard(modifier = modifier, shaded = false, gap = 2.dp) {
        Text(value, style = MaterialTheme.typography.titleLarge, color = MineDropColors.Accent)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MineDropColors.Secondary)
    }
}

@Composable
fun AutomaticSkipNotice() {
    // Has no click or toggle modifier, so the switch shape below is only drawn and cannot be
    // changed by the user.
    Row(
        modifier = Modifier.fillMaxWidth().background(MineDropColors.Surface, RoundedCornerShape(4.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Static switch drawn in its "on" position
        Box(
            modifier = Modifier.width(30.dp).height(18.dp).background(MineDropColors.Accent, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // CenterEnd alignment plus 2dp end padding places the 14dp knob at the right of the
            // 30dp track, which reads as on. Vertical centring in the 18dp track leaves 2dp above
            // and below it.
            Box(Modifier.padding(end = 2.dp).size(14.dp).background(Color.White, RoundedCornerShape(8.dp)))
        }
        // Separates the drawn switch from the two text lines.
        Spacer(Modifier.width(10.dp))
        Column {
            Text("Yalnızca yeni olanlar", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text("Aktarılan dosyalar otomatik atlanır.", style = MaterialTheme.typography.bodySmall, color = MineDropColors.Secondary)
        }
    }
}
