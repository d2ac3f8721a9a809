/*
 * Merges per-day word counts from daily pages, from notes (keyed by their last change) and from
 * deleted pages, then derives totals and streaks from the merged map. deletedWords scans the
 * deleted folder to feed that merge. The remaining values are date formats, grid cell dimensions
 * and font size steps.
 */
package dev.aldafen.whorl

import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Deleted files are named YYYY-MM-DD.whorl (daily pages) or YYYY-MM-DD N.whorl.
private val deletedDay = Regex("""(\d{4}-\d{2}-\d{2})(?: \d+)?\.whorl""")

// Per-day flat word count, totals, and streaks.
fun computeStats(vault: Vault): Stats {
    val notes = vault.notes()
    // Starts from each daily page's count, and is mutable so notes and deleted pages can add to
    // the same days.
    val wordsByDay = vault.days().associateWith { vault.dayWords(it) }.toMutableMap()
    notes.forEach { n ->
        if (n.changed > 0) {
            // A note counts on the journal day of its last change. Notes without a change time are
            // left out of the per-day map but still appear in the note totals.
            val day = journalToday(LocalDateTime.ofInstant(Instant.ofEpochMilli(n.changed), ZoneId.systemDefault()))
            wordsByDay[day] = (wordsByDay[day] ?: 0) + n.words
        }
    }
    // Deleted pages aren't journal pages, but they're words you wrote. Dated ones land on their
    // own day; the rest only count toward the total.
    var undatedWords = 0
    deletedWords(vault).forEach { (day, words) ->
        if (day != null) {
            wordsByDay[day] = (wordsByDay[day] ?: 0) + words
        } else undatedWords += words
    }
    // Only days with at least one word count as written, for both the day count and the streaks.
    val days = wordsByDay.filterValues { it > 0 }

    var today = journalToday()
    val written = days.keys.sorted().toHashSet()
    var current = 0
    // An unwritten today does not break the streak: counting starts from yesterday, so writing on
    // days 1 to 3 and checking on day 4 gives 3.
    if (!written.contains(today)) today = today.minusDays(1)
    while (written.contains(today)) { current++; today = today.minusDays(1) }
    var longest = 0; var run = 0; var prev: LocalDate? = null
    days.keys.sorted().forEach { d ->
        run = if (prev != null && d == prev!!.plusDays(1)) run + 1 else 1
        longest = maxOf(longest, run); prev = d
    }
    val total = wordsByDay.values.sum() + undatedWords
    return Stats(wordsByDay, total, days.size, current, longest, notes.size, notes.sumOf { it.words })
}

// Every deleted page as its flat word count and its journal day: taken from the filename when it
// is a date, otherwise from the file's last modification time, and null when neither is known.
private fun deletedWords(vault: Vault): List<Pair<LocalDate?, Int>> =
    vault.deletedDir
        .walkTopDown()
        .onEnter { it == vault.deletedDir || (!it.name.startsWith(".") && !isLink(it)) }
        .filter { it.isFile && it.name.endsWith(".whorl") && !it.name.startsWith(".") }
        .mapNotNull { file ->
            val raw = vault.readPageTextOrEmpty(file).takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val day = deletedDay.matchEntire(file.name)?.groupValues?.get(1)
                ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // Dated deleted pages are parsed whole; the others go through vault.bodyOf first.
            val cells = raw.let { if (day != null) it else vault.bodyOf(it) }
            var words = 0
            WhorlFormat.parse(cells).forEach { words += it.wordCount() }
            // File.lastModified returns 0 when the time is unknown, which leaves the date null.
            val date = day ?: file.lastModified().takeIf { it > 0 }?.let {
                journalToday(LocalDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneId.systemDefault()))
            }
            date to words
        }
        .toList()

private val monthShortFmt = DateTimeFormatter.ofPattern("MMM", Locale.getDefault())

private val Cell = 14.dp
private val CellGap = 3.dp
// Font size steps.
private val Sizes = listOf(0.9f to "Small", 1.0f to "Default", 1.15f to "Large", 1.3f to "Larger")

private val homeDateFmt = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())
