/*
 * Renders a "Statistics" icon row with a bar-chart icon; the caller's onStats callback is passed
 * through unchanged as the row's action, and nothing else is kept.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.runtime.Composable

internal class StatsRowItem(
    private val colors: WhorlColors,
    private val onStats: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        IconRow(colors, "Statistics", Icons.Outlined.BarChart, onClick = onStats)
    }
}
