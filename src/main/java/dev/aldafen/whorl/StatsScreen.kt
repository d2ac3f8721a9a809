/*
 * Renders the statistics screen from vault totals that are loaded off the main thread, then shows
 * six figures, an average, a year grid of daily word counts with a five-shade legend, and day taps
 * passed to onOpenDay. Until loading finishes, stats is null and every figure and the grid get
 * null or empty input. The two helpers below format counts and map a level to a colour.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun StatsScreen(colors: WhorlColors, vault: Vault, state: EditorState, onBack: () -> Unit, onOpenDay: (LocalDate) -> Unit) {
    // Starts at null and reruns computeStats on the IO dispatcher each time state.sidebarTick
    // changes, so a new tick refreshes the figures without leaving the screen.
    val stats = produceState<Stats?>(null, state.sidebarTick) {
        value = withContext(Dispatchers.IO) { computeStats(vault) }
    }.value
    val scroll = rememberScrollState()
    // True as soon as the content is moved past its top; ScreenBar receives it on every
    // recomposition.
    val scrolled = scroll.value > 0
    Column(Modifier.fillMaxSize().background(colors.page)) {
        ScreenBar(colors, "Statistics", onBack, scrolled)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(horizontal = Metrics.gutter, vertical = 8.dp),
        ) {
            // Figures, in three rows of two.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The let gives null before loading and a locale-grouped string after it.
                Figure(colors, stats?.let { grouped(it.totalWords) }, "Words", Modifier.weight(1f))
                Figure(colors, stats?.let { grouped(it.daysWritten) }, "Days written", Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Streaks use plain toString, so unlike the counts they get no digit grouping.
                Figure(colors, stats?.current?.toString(), "Current streak", Modifier.weight(1f))
                Figure(colors, stats?.longest?.toString(), "Longest streak", Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Figure(colors, stats?.let { grouped(it.notes) }, "Notes", Modifier.weight(1f))
                Figure(colors, stats?.let { grouped(it.noteWords) }, "Words in notes", Modifier.weight(1f))
            }
            // The takeIf skips the average line when no days are written, which also keeps the
            // division below from dividing by zero.
            stats?.takeIf { it.daysWritten > 0 }?.let {
                Spacer(Modifier.height(10.dp))
                // Float division before rounding keeps the nearest value, as in 12,345 words over
                // 40 days giving 308.625, which rounds to 309, where integer division would give
                // 308.
                val rate = (it.totalWords.toFloat() / it.daysWritten).roundToInt()
                Text(
                    "About ${grouped(rate)} words on a day you write.",
                    color = colors.muted,
                    fontSize = 13.sp,
                    fontFamily = geist,
                )
            }

            Spacer(Modifier.height(32.dp))
            SectionLabel(colors, "A year of days")
            Spacer(Modifier.height(12.dp))
            // Falls back to an empty map while stats is null.
            YearGrid(colors, stats?.wordsByDay ?: emptyMap(), onOpenDay)
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Less", color = colors.muted, fontSize = 12.sp, fontFamily = geist)
                Spacer(Modifier.width(8.dp))
                // Draws levels 0 to 4 through shade, from the line colour up to full ink.
                for (level in 0 until 5) {
                    Box(Modifier.size(11.dp).clip(RoundedCornerShape(2.5.dp)).background(shade(colors, level)))
                    Spacer(Modifier.width(3.dp))
                }
                Spacer(Modifier.width(5.dp))
                Text("More", color = colors.muted, fontSize = 12.sp, fontFamily = geist)
            }
            Spacer(Modifier.height(6.dp))
            Text("Tap a square to open that day.", color = colors.muted, fontSize = 12.sp, fontFamily = geist)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The %,d pattern groups digits by the default locale, so 1234567 becomes "1,234,567" in US
 * English and "1.234.567" in German.
 */
private fun grouped(n: Int): String = String.format(Locale.getDefault(), "%,d", n)

/**
 * Maps level 0 to the line colour and levels 1 to 3 to ink at rising alpha, and any other value,
 * whether above 4 or negative, falls through to full ink.
 */
internal fun shade(colors: WhorlColors, level: Int): Color = when (level) {
    0 -> colors.line
    1 -> colors.ink.copy(alpha = 0.32f)
    2 -> colors.ink.copy(alpha = 0.54f)
    3 -> colors.ink.copy(alpha = 0.78f)
    else -> colors.ink
}
