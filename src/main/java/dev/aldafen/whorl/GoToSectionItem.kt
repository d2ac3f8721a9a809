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
 * Its function type lets an instance serve directly as the content of a lazy-list item.
 */
internal class GoToSectionItem(
    private val colors: WhorlColors,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        SectionLabel(
            colors,
            "Go to",
            Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        )
    }
}
