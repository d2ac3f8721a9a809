/*
 * Shows a muted "Searching…" line as lazy-list item content, needing only colors.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchingItem(
    private val colors: WhorlColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 12.dp padding applies to every side, unlike the section labels, which pad only the
        // start and vertical edges.
        Text("Searching…", modifier = Modifier.padding(12.dp), color = colors.muted, fontSize = 14.sp, fontFamily = geist)
    }
}
