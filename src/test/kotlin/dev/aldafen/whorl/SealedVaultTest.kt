/*
 * Drives the lock screen end to end in Robolectric. A vault holding a lock file, one sealed page
 * and one plain page is written to disk, then the activity is recreated so it reads them. The test
 * then checks that a wrong passphrase is refused and the right one opens the vault. It also checks
 * that unlocking seals pages still stored as plain text, and that Lock in the drawer returns to
 * the lock screen.
 */
package dev.aldafen.whorl

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SealedVaultTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun unlockWith(passphrase: String) {
        // onNode fails if more than one node matches, so the lock screen must offer a single text
        // field.
        rule.onNode(hasSetTextAction()).performTextInput(passphrase)
        rule.onNodeWithText("Unlock").performClick()
    }

    @Test fun lockScreenRefusesAWrongPassphraseOpensWithTheRightOneAndLocksAgain() {
        val vault = vaultDir()
        File(vault, "Notes").mkdirs()
        File(vault, ".whorl-lock").writeBytes(Sealing.lockFile("correct horse"))
        File(vault, "Notes/a1.whorl").writeBytes(Sealing.page("correct horse", "# Meeting plan\n\nMeet at dawn by the bridge\n"))
        val plain = File(vault, "Notes/Plain.whorl").apply { writeText("# Plain\n\nNot sealed yet\n") }
        // The rule starts the activity before the test body runs, so it must be recreated to see
        // the lock file written above.
        rule.activityRule.scenario.recreate()

        rule.onNodeWithText("ENCRYPTED VAULT").assertExists()
        unlockWith("wrong")
        rule.waitShown("That passphrase didn't open this vault.")
        unlockWith("correct horse")
        rule.waitShown("Meeting plan")
        // Read from disk as soon as the list appears: Plain.whorl must now begin with the sealed
        // page header.
        assertTrue("plain page sealed by unlock", Sealing.isSealedPage(plain.readBytes()))
        // shown picks the displayed copy of the title, because another node may carry the same
        // text.
        rule.shown("Meeting plan").performClick()
        rule.waitShown("Meet at dawn by the bridge", substring = true)

        rule.onNodeWithContentDescription("Notes and days").performClick()
        rule.onNodeWithText("Lock").performClick()
        rule.waitShown("ENCRYPTED VAULT")
        rule.onNodeWithText("Unlock").assertExists()
    }
}
