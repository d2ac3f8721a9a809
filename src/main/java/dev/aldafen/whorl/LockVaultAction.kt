/*
 * A no-argument callback that carries the editor state, home flag, coroutine scope, route and
 * drawer state.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Locks the vault, using the captured editor and navigation state. */
internal class LockVaultAction(
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val route: MutableState<Route>,
    private val drawerState: DrawerState,
) : () -> Unit {
    /**
     * Each call forwards the five captured objects unchanged to lockVault.
     */
    override fun invoke() = lockVault(state, atHome, scope, route, drawerState)
}
