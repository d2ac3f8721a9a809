/*
 * Checks that choosing Dark and Large in Settings restyles the text size sample straight away and
 * that both choices survive activity recreation. The sample's TextStyle is taken from its text
 * layout. Its colour is judged by luminance and its size is compared with 17 sp times 1.125.
 */
package dev.aldafen.whorl

import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsLookTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** The style the text size sample is drawn in: its colour follows the theme, its size the zoom. */
    private fun sample(): TextStyle {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list, and the first result's input style is the
        // style the sample is drawn in.
        rule.onNodeWithText("The light on the way home was worth the walk.")
            .performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.style
    }

    @Test fun darkThemeAndLargeTextApplyAtOnceAndSurviveARestart() {
        rule.openSettings()
        // Dark ink, with luminance below 0.5, is expected under the default light theme.
        assertTrue("light ink on a light device", sample().color.luminance() < 0.5f)
        rule.tap("Dark")
        rule.tap("Large")
        rule.waitForIdle()
        assertTrue("dark theme applied", sample().color.luminance() > 0.5f)
        // Large gives 17 × 1.125 = 19.125 sp, compared within 0.01.
        assertEquals(17f * 1.125f, sample().fontSize.value, 0.01f)

        // Recreation rebuilds the activity, so these checks pass again only if both choices were
        // stored outside it.
        rule.activityRule.scenario.recreate()
        rule.openSettings()
        assertTrue("dark theme kept", sample().color.luminance() > 0.5f)
        assertEquals(17f * 1.125f, sample().fontSize.value, 0.01f)
    }
}
