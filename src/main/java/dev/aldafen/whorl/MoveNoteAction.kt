/*
 * Clears the menu key, then stores an Ask.MoveNote holding the note's path in ask, for whatever
 * code reads that state.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class MoveNoteAction(
    private val note: NoteInfo,
    private val menu: MutableState<String?>,
    private val ask: MutableState<Ask?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
        ask.value = Ask.MoveNote(note.path)
    }

}
