/*
 * Draws a year of daily activity as a grid with one column per Monday-first week, covering the 365
 * days ending today, and one cell per day shaded from that day's word count in the map. The grid
 * scrolls sideways, jumps to the newest week when shown, and gives a haptic tick each time
 * scrolling crosses one week's width. Cells up to today report their date through onDayClick.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.drop

// ────────────────────────────────────────────────────────────────────────────────────────────────
//  YEAR GRID
// ────────────────────────────────────────────────────────────────────────────────────────────────

private val monthShortFmt = DateTimeFormatter.ofPattern("MMM")

private val Cell = 15.dp   // cell edge length
/**
 * Used as both the column's end padding and each cell's bottom padding, so one grid step is Cell +
 * CellGap, 19dp, in both directions.
 */
private val CellGap = 4.dp

@Composable
internal fun YearGrid(colors: WhorlColors, map: Map<LocalDate, Int>, onDayClick: (LocalDate) -> Unit) {
    val today = journalToday()

    // Columns are weeks (Monday first) covering the last 365 days up to today.
    val weeks = remember(today) {
        // Example: if gridStart falls on a Thursday, dayOfWeek.value is 4, so 3 days are
        // subtracted to reach its Monday, and the first column can begin up to 6 days before the
        // window.
        val gridStart = today.minusDays(364)
        val monday = gridStart.minusDays((gridStart.dayOfWeek.value - 1).toLong())
        // Mondays are generated until one passes today, so the last column is the week holding
        // today and may contain future days.
        generateSequence(monday) { it.plusWeeks(1) }
            .takeWhile { !it.isAfter(today) }
            .map { weekStart -> (0..6).map { weekStart.plusDays(it.toLong()) } }
            .toList()
    }

    val scroll = rememberScrollState()
    val haptics = LocalHaptics.current
    val density = LocalDensity.current
    val weekPx = with(density) { (Cell + CellGap).toPx() }
    // Keyed on maxValue, so it reruns once the content is measured and the grid can jump to the
    // newest week. The jump happens before collection starts, so drop(1) discards the index from
    // that jump, and ticks fire only when the user scrolls across a week boundary.
    LaunchedEffect(scroll.maxValue, weekPx) {
        scroll.scrollTo(scroll.maxValue)
        snapshotFlow { (scroll.value / weekPx).toInt() }
            .drop(1)
            .collect { haptics.play(Haptic.Tick) }
    }

    Row {
        // Weekday labels, shown on the Monday, Wednesday and Friday rows.
        Column(Modifier.padding(top = 18.dp, end = 6.dp)) {
            DayOfWeek.entries.forEach { dow ->
                Box(Modifier.height(Cell + CellGap), contentAlignment = Alignment.CenterStart) {
                    if (dow == DayOfWeek.MONDAY || dow == DayOfWeek.WEDNESDAY || dow == DayOfWeek.FRIDAY)
                        Text(dow.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(3),
                            color = colors.muted, fontSize = 10.sp, fontFamily = geist)
                }
            }
        }
        Row(Modifier.horizontalScroll(scroll)) {
            weeks.forEachIndexed { i, week ->
                Column(Modifier.padding(end = CellGap)) {
                    val firstOfMonth = week.firstOrNull { it.dayOfMonth == 1 }
                    Box(Modifier.width(Cell).height(18.dp)) {
                        // Month labels may spill past their 15dp column to the right, so they are
                        // left out of the last two columns.
                        if (firstOfMonth != null && i < weeks.lastIndex - 1) {
                            Text(
                                firstOfMonth.format(monthShortFmt), color = colors.muted,
                                fontSize = 10.sp, fontFamily = geist, softWrap = false,
                                modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                            )
                        }
                    }

                    week.forEach { d ->
                        val future = d.isAfter(today)
                        // Days absent from the map count as zero words.
                        val words = map[d] ?: 0
                        Box(
                            Modifier
                                .padding(bottom = CellGap)
                                .size(Cell)
                                .clip(RoundedCornerShape(3.dp))
                                .background(if (future) Color.Transparent else shade(colors, level(words)))
                                .then(if (d == today) Modifier.border(1.5.dp, colors.ink, RoundedCornerShape(3.dp)) else Modifier)
                                .then(if (future) Modifier else Modifier.tappable(haptic = Haptic.Tick) { onDayClick(d) }),
                        )
                    }
                }
            }
        }
    }
}
