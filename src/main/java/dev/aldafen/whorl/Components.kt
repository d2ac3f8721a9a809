/*
 * Shared Compose building blocks for the app's screens: divider lines, section labels, a top bar,
 * a segmented selector, a list row and a checkbox glyph. Every piece takes a WhorlColors palette
 * as an argument rather than reading it from a theme, so callers must pass the palette down. The
 * pieces hold no selection or checked state of their own; callers supply values such as selected,
 * checked and showLine and update them from the callbacks.
 */
package dev.aldafen.whorl

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tabular figures for numbers.
val tabular = TextStyle(fontFeatureSettings = "tnum")

/**
 * Alpha comes before background, so only the line colour fades; the top bar passes its animated
 * value here to fade the divider in and out.
 */
@Composable
fun Hairline(colors: WhorlColors, modifier: Modifier = Modifier, alpha: Float = 1f) =
    Box(modifier.fillMaxWidth().height(1.dp).alpha(alpha).background(colors.line))

@Composable
fun VerticalHairline(colors: WhorlColors, modifier: Modifier = Modifier) =
    Box(modifier.fillMaxHeight().width(1.dp).background(colors.line))

/**
 * The text is uppercased at draw time, so callers pass ordinary-case strings.
 */
@Composable
fun SectionLabel(colors: WhorlColors, text: String, modifier: Modifier = Modifier) =
    Text(
        text = text.uppercase(),
        color = colors.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = geist,
        letterSpacing = 1.sp,
        modifier = modifier,
    )

// Page header: back button, title in Geist Pixel and an actions slot; the hairline
// under it fades in when showLine is set.
@Composable
fun ScreenBar(
    colors: WhorlColors,
    title: String,
    onBack: () -> Unit,
    showLine: Boolean,
    actions: @Composable () -> Unit = {},
) {
    // Animates between 0 and 1 whenever showLine flips, so the divider fades rather than popping;
    // the value feeds the Hairline alpha below.
    val line by animateFloatAsState(if (showLine) 1f else 0f, label = "bar line")
    // Background is applied before statusBarsPadding, so the page colour extends behind the status
    // bar while the row sits below it.
    Column(Modifier.fillMaxWidth().background(colors.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().height(Metrics.barHeight).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TapIconButton(onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", tint = colors.ink)
            }
            Spacer(Modifier.width(4.dp))
            // Weight 1f gives the title whatever width the back button and actions leave, so the
            // actions sit at the far end and long titles are cut with an ellipsis.
            Text(
                text = title,
                color = colors.ink,
                fontSize = 20.sp,
                fontFamily = geistPixel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // Actions are emitted inside the Row, so several action composables line up
            // horizontally after the title.
            actions()
        }
        Hairline(colors, alpha = line)
    }
}

@Composable
fun Segmented(colors: WhorlColors, options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(Metrics.corner)
    // Clip and border are applied before the 4dp padding, so the segments sit inset inside the
    // outline.
    Row(
        modifier.fillMaxWidth().height(44.dp).clip(shape).border(1.dp, colors.line, shape).padding(4.dp),
    ) {
        // Each option gets an equal weight share. A segment is highlighted only when its index
        // equals selected, so a value outside the list's index range highlights nothing.
        options.forEachIndexed { index, option ->
            val on = index == selected
            // The inner radius is 3dp smaller than the outer one, so the highlight's curve roughly
            // follows the inset border.
            Box(
                Modifier
                    .weight(1f).fillMaxHeight().clip(RoundedCornerShape(Metrics.corner - 3.dp))
                    .background(if (on) colors.on else Color.Transparent)
                    .tappable(role = Role.RadioButton, haptic = Haptic.Tick, onClick = { onSelect(index) }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = option,
                    color = if (on) colors.ink else colors.muted,
                    fontSize = 14.sp,
                    fontWeight = if (on) FontWeight.Medium else FontWeight.Normal,
                    fontFamily = geist,
                    maxLines = 1,
                )
            }
        }
    }
}

// A tappable list row: icon, label and an optional dimmed trailing text.
@Composable
fun IconRow(
    colors: WhorlColors,
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: String? = null,
) {
    // Clip comes before tappable, so anything tappable draws stays inside the rounded corners.
    // Padding comes after, so the full row remains the touch target.
    Row(
        modifier
            .fillMaxWidth()
            .height(Metrics.rowHeight)
            .clip(RoundedCornerShape(Metrics.smallCorner))
            .tappable(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given, so screen readers rely on the label text.
        Icon(icon, null, tint = colors.muted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(14.dp))
        Text(
            text = label,
            color = colors.ink,
            fontSize = 15.sp,
            fontFamily = geist,
            modifier = Modifier.weight(1f),
        )
        // Only null skips the trailing text; an empty string still adds an empty Text.
        if (trailing != null) {
            Text(trailing, color = colors.muted, fontSize = 13.sp, fontFamily = geist)
        }
    }
}

// Rounded checkbox: hollow outline, filled with a check when checked; not clickable itself.
@Composable
fun CheckMark(colors: WhorlColors, checked: Boolean, size: Dp, modifier: Modifier = Modifier) {
    // Corner radius and check size scale with size: a 20dp box gets a 4.8dp radius and a 16dp
    // check.
    val shape = RoundedCornerShape(size * 0.24f)
    Box(
        modifier
            .size(size)
            .clip(shape)
            .background(if (checked) colors.ink else Color.Transparent)
            .border(1.5.dp, if (checked) colors.ink else colors.wire, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The check is tinted with the page colour, so it reads as a cut-out against the ink fill.
        if (checked) Icon(Icons.Rounded.Check, null, tint = colors.page, modifier = Modifier.size(size * 0.8f))
    }
}
