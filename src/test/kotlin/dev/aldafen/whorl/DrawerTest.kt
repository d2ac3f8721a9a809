/*
 * Exercises the navigation drawer through MainActivity. The helpers here write files into the
 * app's vault folder, launch the activity, open the drawer and find rows inside it by scrolling
 * its list, and FilesTest uses them too. The test checks that notes, folders, month headings and
 * day previews appear, and that tapping a row opens its page. It also checks that folding a folder
 * is saved in shared preferences and still holds after a fresh launch.
 */
package dev.aldafen.whorl

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The app's vault folder, as WhorlApp finds it. */
fun vaultDir(): File {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Uses the internal files folder when getExternalFilesDir returns null, which happens when
    // external storage is not available.
    return File(context.getExternalFilesDir(null) ?: context.filesDir, "Journal")
}

/** Writes vault files (path relative to the vault to text), then starts MainActivity on them. */
fun launchWith(vararg files: Pair<String, String>): ActivityScenario<MainActivity> {
    // The files are written before launch so the activity finds them when it first reads the
    // vault.
    for ((path, text) in files) File(vaultDir(), path).apply { parentFile!!.mkdirs() }.writeText(text)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** A node with [text] inside the open navigation drawer (the home screen behind it may hold the same text). */
fun inDrawer(text: String) = hasText(text) and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle))

/** The drawer row showing [text], scrolled into view once the drawer has read the vault. */
fun ComposeTestRule.drawerRow(text: String): SemanticsNodeInteraction {
    // The drawer's scrollable list, picked out by its scroll-to-node action and its pane-title
    // ancestor, so the home screen's lists are not matched.
    val list = onNode(hasScrollToNodeAction() and hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.PaneTitle)))
    // performScrollToNode throws while the row is not in the list yet, so the call is retried
    // until it succeeds or 5 seconds pass.
    waitUntil(5_000) { runCatching { list.performScrollToNode(inDrawer(text)) }.isSuccess }
    return onNode(inDrawer(text))
}

fun ComposeTestRule.openDrawer() {
    onNodeWithContentDescription("Notes and days").performClick()
    // Waits for the drawer to finish opening before any row is queried.
    waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun drawerShowsTreeAndDaysOpensRowsAndKeepsFolding() {
        launchWith(
            "Notes/Work/Plans.whorl" to "# Plans\n\nShip the boat\n",
            "Notes/Ideas.whorl" to "# Ideas\n\nKites\n",
            "2024-03-05.whorl" to "Rain all day\n\nWalked to the pier\n",
        ).use {
            rule.openDrawer()
            // A day is listed under its month heading and shown by the day's first line.
            for (text in listOf("Work", "Plans", "Ideas", "March 2024", "Rain all day")) rule.drawerRow(text).assertExists()
            rule.drawerRow("Plans").performClick()
            rule.assertShown("Ship the boat")
            rule.openDrawer()
            rule.drawerRow("Rain all day").performClick()
            rule.assertShown("Walked to the pier")
            rule.openDrawer()
            // Tapping a folder row folds it, which hides the notes inside it.
            rule.drawerRow("Work").performClick()
            rule.waitForIdle()
            rule.onNode(inDrawer("Plans")).assertDoesNotExist()
        }
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("whorl", Context.MODE_PRIVATE)
        // The folded folder was stored under closed_folders by the time the first activity closed.
        assertEquals(setOf("Work"), prefs.getStringSet("closed_folders", null))
        // A second launch reads the stored set back, so Work is still folded.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.openDrawer()
            rule.drawerRow("Work").assertExists()
            rule.onNode(inDrawer("Plans")).assertDoesNotExist()
        }
    }
}
