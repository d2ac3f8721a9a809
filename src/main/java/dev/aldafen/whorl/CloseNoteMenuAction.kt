/*
 * Sets menu back to null, undoing the key that NoteMenuAction stored for a note row.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class CloseNoteMenuAction(
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
    }

}
