/*
 * Lists the four folder menu entries. Each entry is wired to an action object that first clears
 * menu and then either calls onNewNote or sets ask. The actions are remembered, so each MenuItem
 * gets the same onClick instance across recompositions, and an action is rebuilt only when its
 * keys change.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class FolderMenuContent(
    private val colors: WhorlColors,
    private val onNewNote: (String) -> Unit,
    private val row: NoteRow,
    private val menu: MutableState<String?>,
    private val ask: MutableState<Ask?>,
) {
    @Composable
    operator fun invoke() {
        MenuItem(
            colors = colors,
            label = "New note",
            onClick = remember(onNewNote, row) { NewNoteAction(onNewNote, row, menu) },
        )

        // menu and ask are not remember keys, so a remembered action keeps the state objects it
        // was built with until row changes.
        MenuItem(
            colors = colors,
            label = "New folder",
            onClick = remember(row) { NewFolderAction(row, menu, ask) },
        )

        MenuItem(
            colors = colors,
            label = "Rename",
            onClick = remember(row) { RenameFolderAction(row, menu, ask) },
        )

        MenuItem(
            colors = colors,
            label = "Delete",
            onClick = remember(row) { DeleteFolderAction(row, menu, ask) },
        )
    }

}
