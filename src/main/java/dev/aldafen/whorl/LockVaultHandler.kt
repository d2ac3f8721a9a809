/*
 * Turns lockVault into a no-argument callback by capturing the editor, home, route, scope and
 * drawer state it needs.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Forwards to [lockVault]. */
private class LockVaultHandler(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : () -> Unit {
    /**
     * Every call locks using the same captured instances, so the handler must be rebuilt if they
     * change.
     */
    override fun invoke() {
        lockVault(state, atHome, scope, route, drawerState)
    }
}
