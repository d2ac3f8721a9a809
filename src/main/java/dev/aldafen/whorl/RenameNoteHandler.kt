/*
 * A callback that takes the PageRef to rename and is built from the editor state, home flag,
 * coroutine scope, route and drawer state.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Renames the given page, using the captured editor and navigation state. */
internal class RenameNoteHandler(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : (PageRef) -> Unit {
    /**
     * Forwards the captured objects and then the target page to renameNote.
     */
    override fun invoke(target: PageRef) = renameNote(state, atHome, scope, route, drawerState, target)
}
