/*
 * Draws one folder row's contents inside a caller's Row: a disclosure arrow, an 8dp gap, the
 * folder's name and its note count. The RowScope is passed in only so the name can take a weight.
 * Every part is read from the row at composition time.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FolderRowContent(
    private val row: NoteRow,
    private val colors: WhorlColors,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // The cast works only for folder rows; any other NoteRow throws ClassCastException here.
        // The name shown below is the text after the last slash, so "work/ideas" shows "ideas",
        // and "inbox", which has no slash, is shown whole.
        val folder = row as NoteRow.Folder
        // A closed folder shows a right-pointing arrow and an open one a down arrow. The
        // auto-mirrored icon flips to point left in right-to-left layouts.
        Icon(
            imageVector = if (folder.closed) Icons.AutoMirrored.Rounded.KeyboardArrowRight else Icons.Rounded.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = colors.muted,
        )
        Spacer(modifier = Modifier.width(8.dp))
        // Folder name is the last path segment; it takes the remaining row width.
        Text(
            text = folder.path.substringAfterLast('/'),
            modifier = with(rowScope) { Modifier.weight(1f) },
            color = colors.soft,
            fontSize = 15.sp,
            fontFamily = geist,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // The count has no weight, so Row measures it at full width first and the weighted name
        // shrinks and ellipsizes in the space left over.
        Text(
            text = folder.count.toString(),
            color = colors.muted,
            fontSize = 13.sp,
            fontFamily = geist,
            style = tabular,
        )
    }

}
