/*
 * Checks computeStats on a temporary vault of day pages, one note and deleted pages, covering
 * streaks, days written, word totals, note counts and the per-day word map. put writes a file and
 * can set its modified time to noon on a given day. That is how the note and the deleted note get
 * their dates.
 */
package dev.aldafen.whorl

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun put(path: String, text: String, changed: LocalDate? = null) = File(tmp.root, path).apply {
        parentFile!!.mkdirs()
        writeText(text)
        // Noon in the system zone keeps the date unchanged when it is converted back to a day.
        if (changed != null) setLastModified(changed.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    @Test fun statsMergeDaysNotesAndDeletedPagesIntoStreaks() {
        val today = journalToday()
        val ago = { n: Long -> today.minusDays(n) }
        put("${ago(1)}.whorl", "one two three")
        put("${ago(2)}.whorl", "four five")
        // Days 8 to 10 form the longest run, of 3 days; days 1 and 2 give a current streak of 2
        // because today has no page yet.
        for (n in 8L..10L) put("${ago(n)}.whorl", "word")
        // A page with only an empty list item counts 0 words. It still appears in wordsByDay, but
        // it is not one of the 8 days written: that figure is six day pages minus this one, plus
        // the note's date and the two deleted pages' dates.
        put("${ago(5)}.whorl", "- \n")
        put("Notes/N.whorl", "# Title not counted\n\nalpha beta\n", changed = ago(20))
        // A deleted day page with a suffix after its date is still dated by that date and
        // contributes 3 words.
        put("Deleted/2024-01-02 2.whorl", "gamma delta epsilon")
        // A deleted note is dated by its modified time and its heading is not counted, giving 2
        // words; it does not add to notes.
        put("Deleted/Gone.whorl", "# Gone\n\nzeta eta\n", changed = ago(30))
        val vault = Vault(tmp.root)
        val stats = computeStats(vault)
        // The word total is 3+2+3+0+2+3+2 = 15, with the note's heading left out.
        assertEquals(listOf(2, 3, 8, 15, 1, 2), with(stats) { listOf(current, longest, daysWritten, totalWords, notes, noteWords) })
        assertEquals(mapOf(ago(20) to 2, LocalDate.of(2024, 1, 2) to 3, ago(30) to 2, ago(5) to 0),
            stats.wordsByDay.filterKeys { it in setOf(ago(20), LocalDate.of(2024, 1, 2), ago(30), ago(5)) })
        put("$today.whorl", "today too")
        // Today's page joins days 1 and 2, so the current streak becomes 3.
        assertEquals(3, computeStats(vault).current)
    }
}
