/*
 * Suspending callable that closes the navigation drawer and returns once the drawer's close call
 * completes.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState

class CloseDrawerTask(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        drawerState.close()
    }
}
