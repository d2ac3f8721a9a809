/*
 * Suspending callable that opens the navigation drawer and returns once the drawer's open call
 * completes.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerState

class OpenDrawerTask(
    private val drawerState: DrawerState,
) {
    suspend operator fun invoke() {
        drawerState.open()
    }
}
