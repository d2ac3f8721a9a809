/*
 * Turns journal dates into display strings for day headers, the page bar and list rows, all
 * measured against journalToday(), and holds the editor's layout sizes. dayDisplayName picks the
 * base name, and dayDateLine and dayListLabel build on it so that a subtitle or trailing label
 * does not repeat a date already shown. The formatters use the default locale read once when the
 * file loads.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

// Cached formatters.
private val weekdayFmt = DateTimeFormatter.ofPattern("EEEE", Locale.getDefault())
private val dateLineFmt = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())
/**
 * Used only when the date falls outside journalToday()'s year.
 */
private val dateLineYearFmt = DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.getDefault())
private val shortDateFmt = DateTimeFormatter.ofPattern("EEE, MMM d", Locale.getDefault())

fun dayDisplayName(date: LocalDate): String {
    // Read once so every comparison below uses the same day.
    val today = journalToday()
    return when {
        date == today -> "Today"
        date == today.minusDays(1) -> "Yesterday"
        // Both bounds are exclusive, so with yesterday caught above, only today-6 through today-2
        // get a weekday name; today-7 and any future date fall through to "MMMM d".
        date.isBefore(today) && date.isAfter(today.minusDays(7)) -> date.format(weekdayFmt)
        else -> date.format(DateTimeFormatter.ofPattern("MMMM d", Locale.getDefault()))
    }
}

/**
 * The subtitle under the day's name. When the name already shows the date
 * ("July 11"), the subtitle is just the weekday, plus the year when it's
 * another year. Otherwise ("Today", "Yesterday", a weekday) it's the full
 * weekday and date, with the year when it's another year.
 */
fun dayDateLine(date: LocalDate): String {
    val sameYear = date.year == journalToday().year
    // True only when the name came from the "MMMM d" branch, since the other names hold no digits;
    // e.g. eight days back gives "July 3", so the subtitle is just the weekday.
    val relativeDate = dayDisplayName(date).any { it.isDigit() }
    return when {
        relativeDate && sameYear -> date.format(weekdayFmt)
        relativeDate -> date.format(weekdayFmt) + ", " + date.year
        sameYear -> date.format(dateLineFmt)
        else -> date.format(dateLineYearFmt)
    }
}

/** A day's short form: abbreviated weekday and month ("Fri, Jul 11"). */
fun shortDate(date: LocalDate): String = date.format(shortDateFmt)

/**
 * A day's label in a list: primary label, optional small trailing label.
 * Today and yesterday lead with their name ("Today", "Yesterday") with the
 * short date as the trailing label; every other day leads with the short
 * date, with the year as the trailing label only when it isn't this one.
 */
fun dayListLabel(date: LocalDate): Pair<String, String?> {
    val today = journalToday()
    return when (date) {
        // Only these two days lead with a name; two days ago leads with the short date, even
        // though dayDisplayName would give it a weekday.
        today, today.minusDays(1) -> dayDisplayName(date) to shortDate(date)
        else -> shortDate(date) to if (date.year != today.year) date.year.toString() else null
    }
}

/** The label shown for a page on the page bar: a day's display name, or the
 *  note's [noteTitle], with "Untitled" for a blank title. */
fun pageBarName(page: PageRef, noteTitle: String): String = when (page) {
    is PageRef.Day -> dayDisplayName(page.date)
    is PageRef.Note -> noteTitle.ifBlank { "Untitled" }
}

/** Editor layout constants. */
internal val HeaderHeight = 150.dp
internal val BlockPadH = 14.dp
internal val BlockPadV = 10.dp
internal val Indent = 24.dp
internal val RailX = 12.dp
internal val Gap = 8.dp
/**
 * Every block shares this shape, so its corner radius always matches Metrics.corner.
 */
internal val BlockShape = RoundedCornerShape(Metrics.corner)
