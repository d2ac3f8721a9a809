/*
 * Plain JUnit tests, with no Android runner, of the rules behind the page editor. They cover
 * parsing and writing the whorl text format, rendering inline markdown with a map back to source
 * offsets, choosing note names, renaming notes and rewriting links, and resolving links. They also
 * cover EditorState's block tools, its undo and its writing to disk. Each test builds its own
 * Vault over a fresh temporary folder, and day is a fixed date so day files have a known name.
 */
package dev.aldafen.whorl

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.time.LocalDate

/** The rules under the page editor, notes and links. */
class PageRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val day = LocalDate.of(2026, 3, 4)

    @Test fun whorlFormatRoundTripsNestedThoughtsAndContinuationLines() {
        // Nesting goes two spaces per level. An indented line that does not start with "- "
        // continues the bullet above it, so "more of a" joins a and "more of c" joins c.
        val src = "Intro\nsecond line\n- a\n  more of a\n  - b\n    - c\n      more of c\n- d\n\nNext"
        val blocks = WhorlFormat.parse(src)
        // Only paragraphs sit at the top level, with bullets as their children. The blank line
        // splits off "Next" as a second paragraph.
        assertEquals(listOf("Intro\nsecond line", "Next"), blocks.map { it.text })
        val a = blocks[0].children[0]
        assertEquals("a\nmore of a", a.text)
        val c = a.children[0].children[0]
        assertEquals("c\nmore of c", c.text)
        assertSame(a.children[0], c.parent)
        // Writing the parsed blocks back gives the source plus one trailing newline.
        assertEquals(src + "\n", WhorlFormat.serialize(blocks))
        // A list after a blank line stays with the paragraph above it.
        assertEquals(listOf("x"), WhorlFormat.parse("P\n\n- x").single().children.map { it.text })
        // A bullet two levels deeper still hangs from the thought above it.
        assertEquals(listOf("b"), WhorlFormat.parse("P\n- a\n    - b").single().children.single().children.map { it.text })
        // An empty line inside a thought comes back inside it.
        blocks[1].children += Block("a\n\nb")
        assertEquals("a\n\nb", WhorlFormat.parse(WhorlFormat.serialize(blocks))[1].children.single().text)
    }

    @Test fun renderMarkdownStylesSpansAndMapsBackToTheSource() {
        val src = "a **b** *i* ~~s~~ `c` ==h== [[Link]] end"
        val r = renderMarkdown(src, whorlColors(false))
        val shown = r.text.text
        assertEquals("a b i s c h Link end", shown)
        // Keys each style by the text it covers. This works here because every marked word in the
        // source is different.
        val styled = r.text.spanStyles.associate { shown.substring(it.start, it.end) to it.item }
        assertEquals(FontWeight.SemiBold, styled["b"]?.fontWeight)
        assertEquals(FontStyle.Italic, styled["i"]?.fontStyle)
        assertEquals(TextDecoration.LineThrough, styled["s"]?.textDecoration)
        assertEquals(geistMono, styled["c"]?.fontFamily)
        assertEquals(whorlColors(false).highlight, styled["h"]?.background)
        assertEquals(TextDecoration.Underline, styled["Link"]?.textDecoration)
        val link = r.text.getStringAnnotations("link", 0, shown.length).single()
        // In the shown text "a b i s c h Link end", "Link" starts at index 12 and ends before 16.
        assertEquals("Link" to TextRange(12, 16), link.item to TextRange(link.start, link.end))
        // Every shown character maps to the same character in the source; the end maps to the end.
        assertTrue(shown.indices.all { src[r.rawIndex[it]] == shown[it] })
        assertEquals(src.length, r.rawIndex.last())
    }

    @Test fun renameNoteCarriesLinksAlongAndNamesStayFree() {
        val v = Vault(tmp.root)
        // Runs of whitespace, including tabs and newlines, shrink to one space, and the ends are
        // trimmed.
        assertEquals("My note", v.safeStem(" My \t note\n"))
        v.saveNote("Plans.whorl", "Goals", WhorlFormat.parse("plans for spring")) // saved under its new title
        v.saveNote("Trips.whorl", "Trips", WhorlFormat.parse("See [[Plans]] and plans"))
        v.save(day, WhorlFormat.parse("[[plans]] today"))
        // Trips.whorl is taken, so the next free name is "Trips 2.whorl", unless the taken file is
        // the one passed as except.
        assertEquals("Trips 2.whorl", v.freeNoteName("Trips"))
        assertEquals("Trips.whorl", v.freeNoteName("Trips", except = "Trips.whorl"))
        // Both "[[Plans]]" in Trips and "[[plans]]" in the day file become "[[Goals]]", so link
        // matching ignores case. The plain word "plans" is not changed.
        assertEquals("Goals.whorl", v.renameNote("Plans.whorl", "Plans", "Goals"))
        assertFalse(v.noteFile("Plans.whorl").exists())
        assertEquals("# Goals\n\nplans for spring\n", v.noteFile("Goals.whorl").readText())
        assertEquals("# Trips\n\nSee [[Goals]] and plans\n", v.noteFile("Trips.whorl").readText())
        assertEquals("[[Goals]] today\n", v.dayFile(day).readText())
        // A title that is taken gets a number.
        assertEquals("Trips 2.whorl", v.renameNote("Goals.whorl", "Goals", "Trips"))
        // Takes the target of a "Came from [[...]]" line, here nested two levels under the
        // paragraph.
        assertEquals("2026-01-02", v.cameFrom(WhorlFormat.parse("x\n- y\n  - Came from [[2026-01-02]] at noon")))
    }

    @Test fun resolveLinkTriesDateThenTitleThenFileName() {
        val v = Vault(tmp.root)
        v.saveNote("Alpha.whorl", "Beta", WhorlFormat.parse("a"))
        v.saveNote("Beta.whorl", "Gamma", WhorlFormat.parse("b"))
        // A target shaped like a date resolves to that day even though no day file exists.
        assertEquals(PageRef.Day(day), resolveLink(v, "2026-03-04"))
        // "beta" matches Alpha.whorl by its title before Beta.whorl by its file name, and "ALPHA"
        // matches a file stem with case ignored.
        assertEquals(PageRef.Note("Alpha.whorl"), resolveLink(v, "beta"))
        assertEquals(PageRef.Note("Alpha.whorl"), resolveLink(v, "ALPHA"))
        assertNull(resolveLink(v, "Delta"))
    }

    @Test fun editorToolsDeleteAndUndo() {
        val s = EditorState(Vault(tmp.root))
        s.open(PageRef.Day(day))
        val p = s.paragraphs.single()
        p.updateText("Shop")
        s.addBranchTo(p)
        val milk = s.find(s.focusedId)!!
        milk.updateText("milk")
        s.focusAt(milk, 2)
        s.toggleBox(milk)
        // toggleBox puts "[ ] " in front and shifts the caret by those 4 characters, from 2 to 6.
        assertEquals("[ ] milk" to TextRange(6), milk.text to milk.field.value.selection)
        s.toggleTick(milk); assertEquals("[x] milk", milk.text)
        // Unticking and then toggling the box again takes the prefix off.
        s.toggleTick(milk); s.toggleBox(milk); assertEquals("milk", milk.text)
        s.deleteBlock(milk)
        assertTrue(p.children.isEmpty())
        s.addParagraphAfter(p)
        s.find(s.focusedId)!!.updateText("Later")
        s.deleteBlock(p)
        assertEquals(listOf("Later"), s.paragraphs.map { it.text })
        s.undoDelete() // only the last delete comes back, at its place
        // Shop comes back ahead of Later, but its milk child stays gone because that was an
        // earlier delete.
        assertEquals(listOf("Shop", "Later"), s.paragraphs.map { it.text })
        assertTrue(p.children.isEmpty())
        s.flush()
        // On disk, paragraphs are separated by one blank line.
        assertEquals("Shop\n\nLater\n", s.vault.dayFile(day).readText())
        s.deleteBlock(p); s.flush()
        s.deleteBlock(s.paragraphs.single()); s.flush() // the lone paragraph is cleared, the page emptied out
        // Once the page has no text left, its file is removed rather than written empty.
        assertFalse(s.vault.dayFile(day).exists())
    }

    @Test fun anUntitledEmptyNoteIsDiscardedOnLeaving() {
        val v = Vault(tmp.root)
        val s = EditorState(v)
        val empty = v.newNoteFile()
        s.open(PageRef.Note(v.notePath(empty)))
        val written = v.newNoteFile()
        s.open(PageRef.Note(v.notePath(written)))
        // Opening another page discards an untitled note that was left empty.
        assertFalse(empty.exists())
        s.paragraphs.single().updateText("words")
        s.edited()
        s.open(PageRef.Day(day))
        // After the edit is marked, moving to the day page writes the note's text to its file.
        assertEquals("words\n", written.readText())
    }
}
