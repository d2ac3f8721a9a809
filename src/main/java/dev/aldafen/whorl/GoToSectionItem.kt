/*
 * Draws the "Go to" section heading as lazy-list item content through SectionLabel.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Its invoke takes the item scope, so an instance draws the content of a lazy-list item.
 */
internal class GoToSectionItem(
    private val colors: WhorlColors,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionLabel(
            colors,
            "Go to",
            Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        )
    }
}
