/*
 * Renders a "Settings" icon row with a gear icon; the caller's onSettings callback becomes the
 * row's action as is, so the caller alone decides what a tap does.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.runtime.Composable

internal class SettingsRowItem(
    private val colors: WhorlColors,
    private val onSettings: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        IconRow(colors, "Settings", Icons.Outlined.Settings, onClick = onSettings)
    }
}
