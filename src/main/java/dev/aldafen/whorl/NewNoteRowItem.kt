/*
 * Renders a "New note" icon row whose action is the caller's onNewNote callback itself, unwrapped,
 * so the class keeps no state beyond colors and that callback.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.runtime.Composable

internal class NewNoteRowItem(
    private val colors: WhorlColors,
    private val onNewNote: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        IconRow(colors, "New note", Icons.Outlined.EditNote, onClick = onNewNote)
    }
}
