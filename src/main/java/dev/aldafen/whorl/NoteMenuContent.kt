/*
 * Lists the three note menu entries: Rename hands the note to onRenameNote, Move and Delete set
 * the pending ask. Each action clears menu first.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NoteMenuContent(
    private val colors: WhorlColors,
    private val onRenameNote: (PageRef) -> Unit,
    private val note: NoteInfo,
    private val menu: MutableState<String?>,
    private val ask: MutableState<Ask?>,
) {
    @Composable
    operator fun invoke() {
        MenuItem(colors, "Rename", remember(onRenameNote, note) { RenameNoteAction(onRenameNote, note, menu) })
        MenuItem(colors, "Move", remember(note) { MoveNoteAction(note, menu, ask) })
        MenuItem(colors, "Delete") {
            menu.value = null
            ask.value = Ask.DeleteNote(note.path, note.title)
        }
    }
}
