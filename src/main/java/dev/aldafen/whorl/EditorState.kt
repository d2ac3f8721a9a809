/*
 * Holds the editing session as Compose state: the open page, its outline of top-level blocks with
 * nested children, and the note title. Every change to the outline goes through a method here that
 * mutates the tree, bumps `structural` so the outline repaints, and calls `edited()`, which marks
 * the page dirty and bumps `saveSignal`. `flush()` writes dirty pages to the vault and renames a
 * note whose title changed. `open()` must flush before it switches pages, so edits land on the
 * page they belong to. One removal at a time is remembered in `deleted` for `undoDelete()`.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * The editing session: the open page, its blocks and FocusRequesters, and the rules that
 * reshape the outline.
 */
class EditorState(val vault: Vault) {
    /**
     * Starts on today's journal day. Only `open()` sets it, except when `flush()` or `moved()`
     * rewrites a note's path.
     */
    var page by mutableStateOf<PageRef>(PageRef.Day(journalToday()))
        private set
    /** The top-level blocks on screen: one per paragraph, each holding its own branch. */
    val paragraphs = mutableStateListOf<Block>()
    /** The open note's title field, with its selection. */
    var titleField by mutableStateOf(TextFieldValue(""))
    /** The open note's title, as saved with the note. */
    var title by mutableStateOf("")
    /** Which folders are folded away. Present means closed. */
    val closedFolders = mutableStateListOf<String>()
    /** The title as it was when the page was loaded, so a changed title renames the note on flush. */
    private var titleAtOpen = ""
    /** The block being edited. */
    var focusedId by mutableStateOf<Long?>(null)
    /** Bumped on structural change so the outline repaints. */
    var structural by mutableIntStateOf(0)
    /**
     * Set by `edited()` and cleared by `flush()` and `clearScreen()`. While it is true,
     * `reloadFromDisk()` leaves the screen alone.
     */
    var isDirty = false
        private set
    /** Bumped on every edit. */
    var saveSignal by mutableIntStateOf(0)
    /** Bumped whenever the page is saved, loaded or cleared, so the sidebar repaints. */
    var sidebarTick by mutableIntStateOf(0)
    /** Bumped on every open(). */
    var opened by mutableIntStateOf(0)
    /** What the last delete removed, remembered so it can be put back where it was. */
    var deleted by mutableStateOf<Deleted?>(null)
    /**
     * Bumped each time a delete is recorded or undone.
     */
    var undoTick by mutableIntStateOf(0)
    /** One FocusRequester per block id, created on first request. */
    private val focusers = LinkedHashMap<Long, FocusRequester>()
    /**
     * `open()` clears this map, so a requester lives only as long as the page that created it.
     */
    fun requesterFor(id: Long) = focusers.getOrPut(id) { FocusRequester() }
    /** Focus requester for the note's title field. */
    val titleFocus = FocusRequester()
    /** Whether the title field should take focus after the last open. */
    var focusTitle by mutableStateOf(false)

    /** Re-read the page we show from the disk, unless the user has edits in hand. */
    fun reloadFromDisk() {
        // A reload while dirty would replace unsaved edits with the disk copy, so it is skipped.
        if (!isDirty) loadPage(page)
    }

    /**
     * Open a page for editing: write out the current one, discard it if it is an untitled
     * note with nothing written in it, then load [ref].
     */
    fun open(ref: PageRef, focusTitleField: Boolean = false) {
        // The order matters: `flush()` and the discard both act on the page still held in `page`,
        // before it changes. Passing `except = ref` stops a note that is reopened from deleting
        // itself.
        flush()
        discardIfEmptyNote(except = ref)
        page = ref
        focusedId = null
        deleted = null
        // The old page's blocks are gone, so their requesters are dropped too.
        focusers.clear()
        loadPage(ref, focusTitleField)
        opened++
        focusTitle = focusTitleField
    }

    /**
     * Replaces the title and paragraphs from the vault without touching `isDirty`, so loading
     * alone never triggers a save.
     */
    private fun loadPage(ref: PageRef, selectTitle: Boolean = false) {
        when (ref) {
            is PageRef.Day -> {
                paragraphs.clear()
                paragraphs.addAll(vault.readDay(ref.date))
                title = ""
                titleAtOpen = ""
                titleField = TextFieldValue("")
            }
            is PageRef.Note -> {
                var (foundTitle, body) = vault.readNote(ref.path)
                // A stored "Untitled" is shown as an empty field. `title` stays empty until the
                // user types one.
                if (foundTitle == "Untitled") foundTitle = ""
                title = foundTitle
                titleAtOpen = foundTitle
                // Selecting the whole title means typing replaces it. For example, "Plans" gets
                // the selection 0..5.
                titleField = if (selectTitle && foundTitle.isNotEmpty())
                    TextFieldValue(foundTitle, TextRange(0, foundTitle.length))
                else TextFieldValue(foundTitle)
                paragraphs.clear()
                paragraphs.addAll(body)
            }
        }
        structural++
        sidebarTick++
    }

    /** Lock the vault: write out any open page first, then lock, then clear the screen. */
    fun lockVault() {
        // The page is written while the vault is still open. The screen is cleared only after
        // locking, and clearing writes nothing.
        flush()
        vault.lock()
        clearScreen()
    }

    /** Drop the open page from the screen without writing it: the vault is already locked. */
    fun clearForLock() = clearScreen()

    /**
     * One empty block is left behind so the outline is never empty. `isDirty` is reset so no later
     * flush writes the cleared page.
     */
    private fun clearScreen() {
        paragraphs.clear()
        paragraphs.add(Block(""))
        title = ""
        titleAtOpen = ""
        titleField = TextFieldValue("")
        focusedId = null
        deleted = null
        isDirty = false
        structural++
        sidebarTick++
    }

    /**
     * Write the open page to the vault, if it has unsaved edits. A note whose title changed
     * is renamed as well.
     */
    fun flush() {
        // The flag is cleared before writing, so a second call does nothing.
        if (!isDirty) return
        isDirty = false
        when (val p = page) {
            is PageRef.Day -> vault.save(p.date, paragraphs)
            is PageRef.Note -> {
                vault.saveNote(p.path, title, paragraphs)
                // A note is renamed only if its title changed and is not blank. `page` follows the
                // path that `renameNote` returns, and `titleAtOpen` catches up so the next flush
                // does not rename again.
                if (title != titleAtOpen && title.isNotBlank()) {
                    val rehomed = vault.renameNote(p.path, titleAtOpen, title)
                    if (rehomed != p.path) page = PageRef.Note(rehomed)
                    titleAtOpen = title
                }
            }
        }
        sidebarTick++
    }

    /** Carry fold state and the open page along when a folder is renamed or moved. */
    fun moved(from: String, to: String) {
        // Iterates over a copy because entries are replaced by index. For example, moving "a/b" to
        // "c" turns "a/b/x" into "c/x" but leaves "a/bc" alone.
        closedFolders.toList().forEachIndexed { i, p ->
            if (p == from || p.startsWith("$from/")) closedFolders[i] = to + p.removePrefix(from)
        }
        when (val p = page) {
            is PageRef.Note -> when {
                p.path == from -> page = PageRef.Note(to)
                p.path.startsWith("$from/") -> page = PageRef.Note(to + p.path.removePrefix(from))
            }
            is PageRef.Day -> Unit
        }
    }

    /** A leaving note with no name and no words: delete its file. */
    private fun discardIfEmptyNote(except: PageRef) {
        val leaving = page as? PageRef.Note ?: return
        // The file survives if the note is the page being opened, has a title, or has text in any
        // block at any depth.
        if (leaving == except || title.isNotBlank() || allBlocks().any { it.text.isNotBlank() }) return
        vault.noteFile(leaving.path).delete()
    }

    /**
     * Every edit path ends here, marking the page dirty and signalling that a save is due.
     */
    fun edited() { isDirty = true; saveSignal++ }

    /** Every block, children included, in display order. */
    fun allBlocks(): List<Block> = paragraphs.flatMap(vault::flatten)

    /** Find a block in the tree, at any depth, by id. */
    fun find(id: Long?): Block? {
        if (id == null) return null
        // A depth-first search over the tree; the first block whose id matches wins.
        fun search(root: Block): Block? {
            if (root.id == id) return root
            for (c in root.children) search(c)?.let { return it }
            return null
        }
        for (p in paragraphs) search(p)?.let { return it }
        return null
    }

    /** The focused block and its ancestors' ids. */
    fun chainIds(): Set<Long> {
        // Walks parent links from the focused block up to its root paragraph, inserting the
        // focused block first. The set is empty when nothing is focused or the id is not found.
        var b = find(focusedId) ?: return emptySet()
        val ids = LinkedHashSet<Long>()
        while (true) { ids.add(b.id); b = b.parent ?: break }
        return ids
    }

    /** Hand focus to a block with the caret at [offset], clamped to its text. */
    fun focusAt(block: Block, offset: Int) {
        val value = block.field.value
        // For example, an offset of 10 in "abc" puts the caret at 3.
        block.field.value = value.copy(selection = TextRange(offset.coerceIn(0, value.text.length)))
        focusedId = block.id
    }

    /** A new child at the end of this block, focus on it. */
    fun addBranchTo(block: Block) {
        val child = Block("")
        child.parent = block
        block.children.add(child)
        focusedId = child.id
        structural++
        edited()
    }

    /** A new paragraph beneath this block's whole tree, focus on it. */
    fun addParagraphAfter(block: Block) {
        // Climbs to the top-level paragraph. If that paragraph is not in the list, the new one
        // goes at the end.
        val root = generateSequence(block) { it.parent }.last()
        val fresh = Block("")
        val at = paragraphs.indexOf(root).let { if (it >= 0) it + 1 else paragraphs.size }
        paragraphs.add(at, fresh)
        focusedId = fresh.id
        structural++
        edited()
    }

    /** A new paragraph at the end, or focus on the last one if it is already empty. */
    fun addParagraphAtEnd() {
        val last = paragraphs.lastOrNull()
        // Reuses a trailing empty paragraph instead of stacking another one beneath it.
        if (last != null && last.text.isBlank() && last.children.isEmpty()) {
            focusAt(last, 0)
            return
        }
        val fresh = Block("")
        paragraphs.add(fresh)
        focusedId = fresh.id
        structural++
        edited()
    }

    /** Delete a block and everything hanging below it. A lone empty paragraph stays, cleared. */
    fun deleteBlock(block: Block) {
        val parent = block.parent
        if (parent == null) {
            // The only paragraph, when it has no children, is cleared rather than removed. This is
            // not recorded in `deleted`, so it cannot be undone.
            if (paragraphs.size <= 1 && block.children.isEmpty()) {
                setText(block, "", 0)
                edited()
                return
            }
            val at = paragraphs.indexOf(block)
            paragraphs.remove(block)
            // Keeps at least one paragraph on screen.
            if (paragraphs.isEmpty()) paragraphs.add(Block(""))
            deleted = Deleted(block, null, at)
            focusedId = null
        } else {
            val at = parent.children.indexOf(block)
            parent.children.remove(block)
            deleted = Deleted(block, parent, at)
            // After a child is deleted, the caret moves to the end of its parent.
            focusAt(parent, parent.text.length)
        }
        undoTick++
        structural++
        edited()
    }

    /** Restore whatever the last delete removed, children and all, at its old position. */
    fun undoDelete() {
        // Only the latest delete can be restored; any earlier one was overwritten.
        val (block, parent, at) = deleted ?: return
        if (parent == null) {
            // An empty placeholder paragraph left by `deleteBlock` is dropped, so the restored
            // block takes its place.
            paragraphs.singleOrNull()?.let {
                if (it.text.isBlank() && it.children.isEmpty()) paragraphs.clear()
            }
            // The index is clamped because the list may have shrunk since the delete.
            paragraphs.add(at.coerceIn(0, paragraphs.size), block)
        } else {
            parent.children.add(at.coerceIn(0, parent.children.size), block)
        }
        deleted = null
        undoTick++
        focusedId = null
        structural++
        edited()
    }

    /** Set a block's text, shifting its selection by [shift] and clamping it to the new text. */
    private fun setText(block: Block, newText: String, shift: Int) {
        val value = block.field.value
        // For example, boxing "milk" with the caret at 2 shifts it by 4 to 6, on the same letter.
        val start = (value.selection.start + shift).coerceIn(0, newText.length)
        val end = (value.selection.end + shift).coerceIn(0, newText.length)
        block.text = newText
        block.field.value = TextFieldValue(newText, TextRange(start, end))
    }

    /** Tick or untick a "[ ] " / "[x] " block in place. */
    fun toggleTick(block: Block) {
        val text = block.text
        val ticked = when {
            // `drop(4)` removes the four-character prefix. An uppercase "[X] " also unticks.
            text.startsWith("[ ] ") -> "[x] " + text.drop(4)
            text.startsWith("[x] ") || text.startsWith("[X] ") -> "[ ] " + text.drop(4)
            else -> return
        }
        setText(block, ticked, 0)
        edited()
    }

    /** Turn a block into a checkbox, or a checkbox back into plain text. */
    fun toggleBox(block: Block) {
        // When `checkboxPrefix` reports a box, four characters are dropped and the selection moves
        // back four. Otherwise "[ ] " is prepended and the selection moves forward four.
        if (checkboxPrefix(block.text) > 0) setText(block, block.text.drop(4), -4)
        else setText(block, "[ ] " + block.text, 4)
        edited()
    }

    fun wordCount() = paragraphs.sumOf(Block::wordCount)
}
