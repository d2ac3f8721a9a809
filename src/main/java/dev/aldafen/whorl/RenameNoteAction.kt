/*
 * Clears the menu key before it passes onRenameNote a PageRef.Note for this note's path, so the
 * menu is already closed when renaming starts.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class RenameNoteAction(
    private val onRenameNote: (PageRef) -> Unit,
    private val note: NoteInfo,
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
        onRenameNote(PageRef.Note(note.path))
    }

}
