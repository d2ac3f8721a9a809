/*
 * Builds the app's look from bundled fonts and a grey palette with one yellow accent. whorlColors
 * turns a dark/light flag into a WhorlColors value. WhorlTheme maps that value onto a Material 3
 * colour scheme and provides content and selection colours to everything composed inside it.
 * DotField paints decorative dots in the palette's speck colour, and the private chance hash makes
 * the same cells fill on every draw.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.pow

// Geist families, loaded from bundled font resources. geistPixel is the
// pixel-grid face used for branding.
val geist = FontFamily(
    Font(R.font.geist, FontWeight.Normal),
    Font(R.font.geist, FontWeight.Medium),
    Font(R.font.geist, FontWeight.SemiBold),
    Font(R.font.geist_italic, FontWeight.Normal, FontStyle.Italic),
)
/**
 * Only the Normal weight is registered, so any other weight requested from this family resolves
 * against this one font.
 */
val geistPixel = FontFamily(Font(R.font.geist_pixel, FontWeight.Normal))
val geistMono = FontFamily(Font(R.font.geist_mono, FontWeight.Normal))

/** The whorl's palette — greys plus one yellow accent. light: white page,
 *  near-black ink; dark: black page, near-white ink. */
internal fun whorlColors(dark: Boolean): WhorlColors {
    // each grey picks its level by mode: dark first, light second
    fun grey(forDark: Int, forLight: Int) = (if (dark) forDark else forLight).let { Color(it, it, it) }
    // Computed once so ink, hover and on share one base grey and change together.
    val hair = grey(0xED, 10)
    return WhorlColors(
        dark = dark,
        page = grey(0x00, 0xFF),
        surface = grey(0x0A, 0xFF),
        raised = grey(0x0D, 0xF6),
        ink = hair,
        soft = grey(0xC4, 0x3A),
        muted = grey(0x8F, 0x73),
        near = grey(0x76, 0x8A),
        wire = grey(0x52, 0xB0),
        line = grey(0x3A, 0xC4),
        speck = grey(0x26, 0xE5),
        // nothing selection-blue — shallow fills of the ambient hair colour
        hover = hair.copy(alpha = 0.06f),
        on = hair.copy(alpha = 0.10f),
        // yellow accent, slightly translucent
        highlight = Color(if (dark) 0xFFFACC15L else 0xFFFDE047L).copy(alpha = if (dark) 0.80f else 0.90f),
    )
}

/** Root theme: maps the palette onto the stock Material slots so component
 *  defaults stay in key with it, and sets content and selection colours. */
@Composable
fun WhorlTheme(colors: WhorlColors, content: @Composable () -> Unit) {
    // Both branches pass identical slots. Picking dark or light only changes Material's defaults
    // for unlisted slots such as error or tertiary. Material's scrim is black here, separate from
    // the palette's yellow scrim.
    val scheme = if (colors.dark) {
        darkColorScheme(
            primary = colors.ink, onPrimary = colors.page,
            secondary = colors.soft, onSecondary = colors.page,
            background = colors.page, onBackground = colors.ink,
            surface = colors.page, onSurface = colors.ink,
            surfaceVariant = colors.surface, onSurfaceVariant = colors.soft,
            surfaceContainerLow = colors.surface, surfaceContainer = colors.surface,
            outline = colors.wire, outlineVariant = colors.line,
            scrim = Color.Black,
        )
    } else {
        lightColorScheme(
            primary = colors.ink, onPrimary = colors.page,
            secondary = colors.soft, onSecondary = colors.page,
            background = colors.page, onBackground = colors.ink,
            surface = colors.page, onSurface = colors.ink,
            surfaceVariant = colors.surface, onSurfaceVariant = colors.soft,
            surfaceContainerLow = colors.surface, surfaceContainer = colors.surface,
            outline = colors.wire, outlineVariant = colors.line,
            scrim = Color.Black,
        )
    }
    // ink for content and for text selection
    MaterialTheme(colorScheme = scheme) {
        // Nested inside MaterialTheme so content sees these values. Components that set their own
        // content colour, such as Surface, still replace LocalContentColor below them.
        CompositionLocalProvider(
            LocalContentColor provides colors.ink,
            LocalTextSelectionColors provides TextSelectionColors(
                handleColor = colors.ink,
                backgroundColor = colors.ink.copy(alpha = 0.22f),
            ),
        ) { content() }
    }
}

/** The ambient fingerprint: a matrix of faint dots, spaced like ruling, denser
 *  toward the top — a hashed pattern, the same on every draw. Decoration only;
 *  [modifier] is its whole box. */
@Composable
fun DotField(colors: WhorlColors, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val step = 7.dp.toPx()       // ruled spacing
        val r = 1.1.dp.toPx()        // dot radius
        val h = size.height
        // Counts are floored, but the loops run 0..cols and 0..rows inclusive, so one extra
        // partial column and row are visited. For example, a 700px box with a 21px step gives rows
        // = 33, and row 33 is still drawn.
        val cols = (size.width / step).toInt()
        val rows = (h / step).toInt()
        for (row in 0..rows) {
            // Falls from 1 at the top toward 0 at the bottom along a 2.4 power curve. Halfway down
            // it is 0.5^2.4 ≈ 0.19, so roughly one cell in five gets a dot. The clamp keeps pow's
            // base non-negative.
            val density = (1.0 - row * step / h).coerceAtLeast(0.0).pow(2.4)
            if (density <= 0.0) continue
            for (col in 0..cols) {
                // Since chance never exceeds 1, every cell on row 0 is drawn.
                if (chance(col, row) > density) continue
                drawCircle(colors.speck, r, Offset((col + 0.5f) * step, (row + 0.5f) * step))
            }
        }
    }
}

// stable 0..1 per cell — an integer hash, same every composition
private fun chance(x: Int, y: Int): Double {
    // Kotlin Int multiplication wraps on overflow. The result depends only on the cell
    // coordinates, not on size or time.
    var h = (x * 374761393 + y * 668265263) xor 0x5bd1e995
    h = h xor (h ushr 13)
    h *= 1274126177
    // The 24 bits kept are divided by 2^24 − 1, giving a value from 0.0 to 1.0 inclusive.
    return ((h ushr 8) and 0xFFFFFF) / 16777215.0
}
