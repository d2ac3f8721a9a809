/*
 * Wraps openPage as a (PageRef) -> Unit function object. It captures the editor state, home flag,
 * scope, route and drawer state, so callers supply only the page to open.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class OpenPageFunction(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : (PageRef) -> Unit {
    override fun invoke(page: PageRef) {
        openPage(state, atHome, scope, route, drawerState, page)
    }
}
