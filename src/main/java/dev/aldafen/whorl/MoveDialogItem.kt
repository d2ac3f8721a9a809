/*
 * Renders one selectable row in a lazy list of move destinations; the list of folder paths, the
 * source folder, the palette and the callback are fixed when the object is built, and each call
 * draws the row at one index. Tapping a row hands its full path string to onMove, while the row
 * for the source folder is drawn highlighted and ignores taps.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of the move dialog's folder list. Rows are indented by folder
 * depth; the folder the note is currently in is highlighted and can't be
 * tapped. The root folder (empty path) is shown as "Notes".
 */
class MoveDialogItem(
    private val items: List<String>,
    private val from: String,
    private val colors: WhorlColors,
    private val onMove: (String) -> Unit,
) {
    /**
     * The index must lie within items, since the lookup is not bounds-checked; the scope parameter
     * is accepted as passed by the list.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val folder = items[index]
        val current = folder == from
        // Indentation grows by 16dp per slash, so "a/b/c" has two slashes and gets 12 + 32 = 44dp
        // start padding, while the empty root and top-level folders get 12dp.
        Row(
            Modifier
                .fillMaxWidth()
                .height(Metrics.rowHeight)
                .clip(RoundedCornerShape(Metrics.smallCorner))
                .background(if (current) colors.on else Color.Transparent)
                .tappable(
                    enabled = !current,
                    haptic = Haptic.Done,
                ) { onMove(folder) }
                .padding(start = (12 + 16 * folder.count { it == '/' }).dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null content description keeps the icon decorative, so accessibility services read
            // only the label.
            Icon(
                Icons.Outlined.Folder,
                null,
                Modifier.size(18.dp),
                tint = colors.muted,
            )
            Spacer(Modifier.width(10.dp))
            // Only the last path segment is shown, so "a/b/c" reads "c" and the empty root path
            // reads "Notes"; the current folder's label is also muted.
            Text(
                if (folder.isEmpty()) "Notes" else folder.substringAfterLast('/'),
                color = if (current) colors.muted else colors.ink,
                fontSize = 15.sp,
                fontFamily = geist,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
