/*
 * Checks the search screen over three pages written by launchWith. Queries ignore case and
 * accents, the result count is shown, and the matched word in a snippet carries a style span.
 * Every word of a query has to match, and a query with no matches shows an empty message.
 */
package dev.aldafen.whorl

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun searchFoldsCaseAndAccentsCountsAndHighlights() {
        launchWith(
            "2024-03-05.whorl" to "Café au lait with Zoë\n",
            "Notes/Trips.whorl" to "# Trips\n\nA café in Lisbon\n",
            "Notes/Tea.whorl" to "# Tea\n\nGreen tea only\n",
        ).use {
            rule.onNodeWithContentDescription("Search").performClick()
            rule.assertShown("GO TO")
            val field = rule.onNode(hasSetTextAction())
            // "CAFE" matches "Café" on the day page and "café" in Trips but nothing in Tea, which
            // gives 2 RESULTS.
            field.performTextInput("CAFE")
            waitFor("2 RESULTS")
            // The unmerged tree exposes the snippet's own annotated text, so its span styles can
            // be read.
            val snippet = rule.onNode(hasText("A café in Lisbon"), useUnmergedTree = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].first()
            // There is exactly one span, and it covers the accented "café" as written, so the
            // highlight maps the folded match back to the source characters.
            assertEquals(listOf("café"), snippet.spanStyles.map { snippet.text.substring(it.start, it.end) })
            // Only the day page holds both words, and the double space between them must not break
            // the query; the count reads in the singular.
            field.performTextReplacement("zoe  cafe")
            waitFor("1 RESULT")
            rule.assertShown("Café au lait with Zoë")
            field.performTextReplacement("zebra")
            waitFor("Nothing found")
        }
    }
}
