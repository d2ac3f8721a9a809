/*
 * Shows an empty-result message as a lazy-list item: a "Nothing found" heading above a muted line
 * quoting the current search query. The query is read from a shared MutableState during
 * composition, so the quoted text recomposes whenever that state changes.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class NothingFoundItem(
    private val colors: WhorlColors,
    private val query: MutableState<TextFieldValue>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Full width plus horizontal centering keeps both lines centered across the list, and the
        // 48.dp top padding pushes the block down from the item above.
        Column(
            Modifier.fillMaxWidth().padding(top = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Nothing found", color = colors.soft, fontSize = 15.sp, fontFamily = geist)
            Spacer(Modifier.height(4.dp))
            // trim() drops surrounding spaces, so a query of "  rain " is quoted as “rain”.
            Text(
                "No day or note mentions “${query.value.text.trim()}”.",
                color = colors.muted,
                fontSize = 13.sp,
                fontFamily = geist,
            )
        }
    }
}
