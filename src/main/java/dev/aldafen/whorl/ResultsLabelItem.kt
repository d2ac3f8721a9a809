/*
 * Renders the count heading above search hits, such as "3 results", through SectionLabel.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ResultsLabelItem(
    private val colors: WhorlColors,
    private val hits: List<Hit>,
) {
    /**
     * Only a size of exactly 1 is singular: 0 hits gives "0 results", 1 gives "1 result", and 60
     * gives "60+ results".
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Exactly 60 hits gets a "+" suffix, since there may be more.
        SectionLabel(
            colors,
            "${hits.size}${if (hits.size == 60) "+" else ""} ${if (hits.size == 1) "result" else "results"}",
            Modifier.padding(start = 12.dp, top = 8.dp, bottom = 4.dp),
        )
    }
}
