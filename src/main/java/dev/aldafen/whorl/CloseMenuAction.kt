/*
 * Closes the menu by setting the shared menu key back to null.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menu: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menu.value = null
    }

}
