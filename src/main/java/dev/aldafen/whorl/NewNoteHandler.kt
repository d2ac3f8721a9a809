/*
 * A callback that takes a note name and carries the vault along with the editor state, home flag,
 * coroutine scope, route and drawer state.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Creates a note with the given name in the captured vault. */
internal class NewNoteHandler(
    private val vault: Vault,
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : (String) -> Unit {
    /**
     * The name goes last to newNote, after the six captured objects.
     */
    override fun invoke(name: String) = newNote(vault, state, atHome, scope, route, drawerState, name)
}
