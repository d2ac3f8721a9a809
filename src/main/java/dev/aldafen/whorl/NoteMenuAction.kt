/*
 * Stores the note row's key in menu, the value the close actions reset to null.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class NoteMenuAction(
    private val row: NoteRow,
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = row.key
    }

}
