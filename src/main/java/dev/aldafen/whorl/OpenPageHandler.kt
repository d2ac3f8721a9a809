/*
 * Packs the five objects openPage needs into a callable, so a page opens given only its PageRef.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Forwards to [openPage]. */
private class OpenPageHandler(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : (PageRef) -> Unit {
    /**
     * Each call reuses the instances captured at construction. A new handler is needed if any of
     * them is replaced.
     */
    override fun invoke(pageRef: PageRef) {
        openPage(state, atHome, scope, route, drawerState, pageRef)
    }
}
