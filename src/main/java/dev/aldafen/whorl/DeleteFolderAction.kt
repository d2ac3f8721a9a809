/*
 * Clears the menu key, then puts an Ask.DeleteFolder naming the folder row's path into ask; the
 * row must be a Folder for the cast to succeed.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class DeleteFolderAction(
    private val row: NoteRow,
    private val menu: MutableState<String?>,
    private val ask: MutableState<Ask?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
        ask.value = Ask.DeleteFolder((row as NoteRow.Folder).path)
    }

}
