/*
 * Opens Statistics over two day pages, with 3 words yesterday and 4 the day before. It checks the
 * figures shown, then taps yesterday's square in the calendar grid and expects that day's page to
 * open.
 */
package dev.aldafen.whorl

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun statisticsCountsTwoDaysAndASquareOpensItsDay() {
        val today = journalToday()
        launchWith(
            "${today.minusDays(1)}.whorl" to "One two three\n",
            "${today.minusDays(2)}.whorl" to "Four five six seven\n",
        ).use {
            rule.openDrawer()
            rule.onNode(inDrawer("Statistics")).performClick()
            // A "7", the 3+4 total, appearing means the statistics have been computed.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("7").fetchSemanticsNodes().isNotEmpty() }
            // Days written, current streak and longest streak are all 2.
            assertEquals(3, rule.onAllNodesWithText("2").fetchSemanticsNodes().size)
            // The average of 3.5 words is shown as about 4.
            rule.assertShown("About 4 words on a day you write.")
            // The grid's squares run Monday to Sunday, week by week, up to today: the one before last is yesterday.
            rule.onNodeWithText("Tap a square to open that day.").performScrollTo()
            // Squares are found as clickable nodes inside a horizontally scrolling container, so
            // the grid must be the only such scroller with clickable children.
            val squares = rule.onAllNodes(hasClickAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)))
            squares[squares.fetchSemanticsNodes().size - 2].performClick()
            rule.waitForIdle()
            rule.assertShown("One two three")
        }
    }
}
