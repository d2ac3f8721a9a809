/*
 * Renders a "Today" icon row that hands a day reference to the caller's onOpenPage callback when
 * tapped.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Today
import androidx.compose.runtime.Composable

/** Row that opens today's journal day. */
internal class TodayRowItem(
    private val colors: WhorlColors,
    private val onOpenPage: (PageRef) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // journalToday() is read on each tap, not at composition, so the row tracks the current
        // date.
        IconRow(colors, "Today", Icons.Outlined.Today, onClick = {
            onOpenPage(PageRef.Day(journalToday()))
        })
    }
}
