/*
 * Wraps the drawer-opening call as a coroutine body that can be handed to a launch.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/** Coroutine body that opens the navigation drawer. */
private class OpenDrawerAction(private val drawerState: DrawerState) {
    /**
     * The scope argument goes unused; only drawerState is touched.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        drawerState.open()
    }
}
