/*
 * Bundles the editor state, home flag, coroutine scope, route and drawer state into one
 * no-argument callback.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Returns home, using the captured editor and navigation state. */
internal class GoHomeAction(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : () -> Unit {
    /**
     * Each call forwards all five captured objects to goHome in constructor order.
     */
    override fun invoke() = goHome(state, atHome, scope, route, drawerState)
}
