package dev.aldafen.whorl

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsHomeAndTodayOpensTodaysPage() {
        val date = journalToday().format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())).uppercase()
        rule.onNodeWithText(date).assertIsDisplayed()
        rule.assertShown("Whorl")
        rule.onNodeWithText("New note").assertIsDisplayed()
        rule.shown("Today").performClick()
        rule.onNodeWithText("What's on your mind?").assertIsDisplayed()
    }
}
