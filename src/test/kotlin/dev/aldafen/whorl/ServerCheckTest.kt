/*
 * Checks the server version line in Settings against the sync server script started with "--latest
 * 1.1.0". Once sync is set up, coming back into Settings shows the running version. Update server
 * then moves it to 1.1.0, and a second tap reports that it is already the newest.
 */
package dev.aldafen.whorl

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerCheckTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun enteringSettingsChecksTheServerAndUpdateShowsItsOutcome() {
        // The server has a newer release waiting: it answers 202, the app polls until it runs it.
        SyncServer("t0ken", Files.createTempDirectory("whorl-server").toFile(), "--latest", "1.1.0").use { server ->
            rule.openSettings()
            // Before an address and token are entered, Settings shows this prompt instead of a
            // version.
            rule.waitShown("Set up sync above")
            rule.setUpSync(server.url, "t0ken")
            // The check runs when Settings is entered, so the screen is left and reopened after
            // the fields are filled.
            rule.onNodeWithContentDescription("Back").performClick()
            rule.openSettings()
            rule.waitShown("Version 1.0.0")
            rule.tap("Update server")
            rule.waitShown("Updated to 1.1.0")
            rule.onNodeWithContentDescription("Back").performClick()
            rule.openSettings()
            rule.waitShown("Version 1.1.0")
            // With 1.1.0 already running, the same button finds nothing newer.
            rule.tap("Update server")
            rule.waitShown("Version 1.1.0 · newest")
        }
    }
}
