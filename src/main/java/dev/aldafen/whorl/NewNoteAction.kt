/*
 * Clears the menu key, then passes the folder row's path to onNewNote; a non-Folder row makes the
 * cast throw.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class NewNoteAction(
    private val onNewNote: (String) -> Unit,
    private val row: NoteRow,
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
        onNewNote((row as NoteRow.Folder).path)
    }

}
