/*
 * UI tests of the page editor, driven through MainActivity against the app's vault folder. One
 * builds a day page with the toolbar and checks the saved file. One checks that a new note's file
 * follows its title and that links elsewhere follow the rename. One follows a link to a note and
 * comes back through the note's backlink. The helpers type into whichever field has focus and
 * press tools by their content description.
 */
package dev.aldafen.whorl

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The page editor, notes and links, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class PagesTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vault get() = vaultDir()
    /**
     * Today's page sits at the vault root under the LocalDate's yyyy-MM-dd text plus .whorl.
     */
    private val todayFile get() = File(vault, "${journalToday()}.whorl")
    /**
     * Types into the field that holds focus, which moves with the editor's caret from block to
     * block.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction() and isFocused()).performTextInput(text)
    private fun tap(text: String) = rule.shown(text).performClick()
    private fun tool(label: String) = rule.onNodeWithContentDescription(label).performClick()

    @Test fun dayPageWithToolsTickUndoAndFooter() {
        tap("Today")
        tap("What's on your mind?")
        type("Buy **milk**")
        tool("Thought"); type("call mum")
        tool("Box")
        tool("Paragraph"); type("Later")
        tap("Done")
        // Outside editing the markdown renders without its delimiters; the footer counts words.
        rule.onNodeWithText("Buy milk").assertExists()
        // Two words in "Buy milk", two in "call mum" and one in "Later" make 5.
        rule.onNodeWithText("5 words").assertExists()
        // Ticks the box on "call mum" by clicking the node whose state reads "Not ticked".
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Not ticked")).performClick()
        tap("call mum")
        tool("Delete, with what it led to")
        rule.onNodeWithText("call mum").assertDoesNotExist()
        tap("Undo")
        // The footer steps to yesterday (which saves today) and back.
        tool("The day before")
        rule.onNodeWithText("Nothing written this day").assertExists()
        tool("The day after")
        rule.onNodeWithText("call mum").assertExists()
        // The saved file keeps the bold markers, writes the ticked thought as "- [x] " under its
        // paragraph, and puts a blank line before "Later".
        assertEquals("Buy **milk**\n- [x] call mum\n\nLater\n", todayFile.readText())
    }

    @Test fun newNoteIsSavedUnderItsTitleAndARenameCarriesOnlyLinks() {
        val other = File(vault.apply { mkdirs() }, "2025-05-03.whorl").apply { writeText("Going out this morning, see [[g]]\n") }
        tap("New note")
        rule.mainClock.advanceTimeBy(200) // the title field takes the caret after a moment
        type("G")
        rule.mainClock.advanceTimeBy(1_000) // past the flush, which names the note "G"
        type("roceries")
        tap("Start writing…")
        type("eggs")
        tap("Today") // leave for today's page
        rule.onNodeWithText("What's on your mind?").assertExists()
        assertEquals("# Groceries\n\neggs\n", File(vault, "Notes/Groceries.whorl").readText())
        assertFalse(File(vault, "Notes/Untitled.whorl").exists())
        // Neither the placeholder name nor the short-lived name G is left behind, because the file
        // moved along with the title.
        assertFalse(File(vault, "Notes/G.whorl").exists())
        // The earlier day's "[[g]]" matched the note G with case ignored, so the rename rewrote it
        // to the new title.
        assertEquals("Going out this morning, see [[Groceries]]\n", other.readText())
    }

    @Test fun linkOpensNoteWhichListsItsBacklink() {
        File(vault, "Notes").mkdirs()
        // The title Groceries differs from the file name, so the link below has to resolve by
        // title.
        File(vault, "Notes/Shopping list.whorl").writeText("# Groceries\n\neggs\n")
        tap("Today")
        tap("What's on your mind?")
        type("[[Groceries]]")
        tap("Done")
        rule.onNodeWithContentDescription("Groceries").performTouchInput { click(centerLeft) }
        rule.onNodeWithText("eggs").assertExists()
        // Backlinks are looked up off the main thread.
        val backlink = "  ·  ${shortDate(journalToday())}"
        rule.waitUntil(5_000) { rule.onAllNodesWithText(backlink).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("LINKED FROM").assertExists()
        tap(backlink)
        rule.onNodeWithContentDescription("Groceries").assertExists()
    }
}
