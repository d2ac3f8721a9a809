/*
 * Clears the menu key and stores an Ask.NewFolder for the folder row's path in ask; a non-Folder
 * row throws on the cast.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class NewFolderAction(
    private val row: NoteRow,
    private val menu: MutableState<String?>,
    private val ask: MutableState<Ask?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
        ask.value = Ask.NewFolder((row as NoteRow.Folder).path)
    }

}
