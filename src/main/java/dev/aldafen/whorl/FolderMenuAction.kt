/*
 * Stores the folder row's key in menu, which opens that row's menu; the close actions reset it to
 * null.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class FolderMenuAction(
    private val row: NoteRow,
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = row.key
    }
}
