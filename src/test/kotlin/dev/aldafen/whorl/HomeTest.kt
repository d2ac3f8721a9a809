/*
 * Checks what the home screen shows at launch: today's date in upper case, the title and New note.
 * It then checks that Today opens the day page, and that back leaves Search for the page and
 * closes an open drawer.
 */
package dev.aldafen.whorl

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Sends back through the activity's dispatcher, the same path a system back press takes.
     */
    private fun back() = rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun startShowsHomeTodayOpensTodaysPageAndBackReturnsToIt() {
        // Formats with the default locale, as the screen does, so the expected text matches
        // whatever locale the test runs in.
        val date = journalToday().format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())).uppercase()
        rule.onNodeWithText(date).assertIsDisplayed()
        rule.assertShown("Whorl")
        rule.onNodeWithText("New note").assertIsDisplayed()
        rule.shown("Today").performClick()
        rule.onNodeWithText("What's on your mind?").assertIsDisplayed()
        // Back leaves Search for the page, and closes an open drawer.
        rule.onNodeWithContentDescription("Search").performClick()
        rule.assertShown("Search days and notes")
        back()
        rule.onNodeWithText("What's on your mind?").assertIsDisplayed()
        rule.onNodeWithContentDescription("Notes and days").performClick()
        rule.assertShown("Statistics")
        back()
        rule.onNodeWithText("Statistics").assertIsNotDisplayed()
    }
}
