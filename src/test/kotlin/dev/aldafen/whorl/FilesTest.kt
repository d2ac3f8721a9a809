/*
 * Checks that the drawer's long-press menus change the files in the vault. New folder, Move,
 * Delete and Rename run in turn on one launched activity, each through its dialog, and the result
 * is then checked on disk. A refused rename is reported through a toast, read back with
 * ShadowToast, and leaves the folders as they were.
 */
package dev.aldafen.whorl

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Long-presses the drawer row, picks the menu item, and waits for the UI to settle before the
     * next step.
     */
    private fun menu(row: String, item: String) {
        rule.drawerRow(row).performTouchInput { longClick() }
        rule.onNodeWithText(item).performClick()
        rule.waitForIdle()
    }

    /**
     * Matches only inside a dialog, because the same text, such as a folder name, can also appear
     * in the drawer.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    @Test fun drawerMenusChangeTheVault() {
        val vault = vaultDir()
        launchWith(
            "Notes/Work/.folder" to "",
            "Notes/Later/.folder" to "",
            "Notes/Ideas.whorl" to "# Ideas\n\nKites\n",
            "Notes/Old.whorl" to "# Old\n\nStale\n",
        ).use {
            rule.openDrawer()
            menu("Work", "New folder")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Trips")
            inDialog("Make").performClick()
            rule.waitForIdle()
            // New folder, chosen from Work's menu, creates the folder inside Work.
            assertTrue(File(vault, "Notes/Work/Trips").isDirectory)
            rule.drawerRow("Trips").assertExists()

            menu("Ideas", "Move")
            inDialog("Trips").performClick()
            rule.waitForIdle()
            assertEquals("# Ideas\n\nKites\n", File(vault, "Notes/Work/Trips/Ideas.whorl").readText())
            assertFalse(File(vault, "Notes/Ideas.whorl").exists())

            menu("Old", "Delete")
            inDialog("Delete").performClick()
            rule.waitForIdle()
            assertTrue(File(vault, "Deleted/Old.whorl").exists())
            assertFalse(File(vault, "Notes/Old.whorl").exists())
            // The row can stay on screen until the drawer rereads the vault, so the test waits for
            // it to go instead of asserting at once.
            rule.waitUntil(5_000) { rule.onAllNodes(inDrawer("Old")).fetchSemanticsNodes().isEmpty() }

            menu("Work", "Rename")
            rule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Later")
            inDialog("Rename").performClick()
            rule.waitForIdle()
            // Later already exists, so the rename is refused and everything under Work stays in
            // place.
            assertEquals("Folder “Later” already exists.", ShadowToast.getTextOfLatestToast())
            assertTrue(File(vault, "Notes/Work/Trips/Ideas.whorl").exists())
        }
    }
}
