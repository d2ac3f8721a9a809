/*
 * A callback that takes a PageRef and is built from the editor state, home flag, coroutine scope,
 * route and drawer state.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Opens the given page, using the captured editor and navigation state. */
internal class OpenPageAction(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : (PageRef) -> Unit {
    /**
     * The page goes after the five captured objects when openPage is called.
     */
    override fun invoke(page: PageRef) = openPage(state, atHome, scope, route, drawerState, page)
}
