/*
 * Draws a note row as its title alone, on one line that ends in an ellipsis when the title is too
 * long. When open is true, the title uses the ink colour at medium weight. Otherwise it uses the
 * softer colour at normal weight.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class NoteRowContent(
    private val note: NoteInfo,
    private val open: Boolean,
    private val colors: WhorlColors,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        Text(
            text = note.title,
            color = if (open) colors.ink else colors.soft,
            fontSize = 15.sp,
            fontWeight = if (open) FontWeight.Medium else FontWeight.Normal,
            fontFamily = geist,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

}
