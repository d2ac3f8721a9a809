/*
 * Shows the pages that link to the current page, and turns link text into a page. Backlinks builds
 * a lookup key from the page, loads the linking pages off the main thread, and draws each one as a
 * tappable row that passes its PageRef to onPageClick. resolveLink tries three things in order: a
 * date, then a note title, then a note file name.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Other pages that link to the current one, shown under a "Linked from" label. */
@Composable
internal fun Backlinks(
    colors: WhorlColors,
    state: EditorState,
    onPageClick: (PageRef) -> Unit,
) {
    val page = state.page
    // Day pages are looked up by their LocalDate.toString text (ISO year-month-day). Notes are
    // looked up by their current title, so renaming a note changes which pages match.
    val name = when (page) {
        is PageRef.Day -> page.date.toString()
        is PageRef.Note -> state.title
    }
    // The lookup runs again whenever the key, the page or state.sidebarTick changes. The list
    // starts empty, so the section stays hidden until the first lookup finishes.
    val refs by produceState(emptyList<PageText>(), name, page, state.sidebarTick) {
        // Look up linking pages off the main thread; a blank name has none.
        value = if (name.isBlank()) emptyList()
        else withContext(Dispatchers.IO) { backlinks(state, page, name) }
    }
    // An empty result skips the spacers and label too, so the page shows no trace of the section.
    if (refs.isEmpty()) return
    Spacer(Modifier.height(28.dp))
    SectionLabel(colors, "Linked from")
    Spacer(Modifier.height(8.dp))
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Metrics.corner))
            .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner)),
    ) {
        // A hairline comes before every row except the first, so it only appears between rows.
        refs.forEachIndexed { i, ref ->
            if (i > 0) Hairline(colors)
            Row(
                Modifier
                    .fillMaxWidth()
                    .tappable { onPageClick(ref.ref) }
                    .padding(horizontal = BlockPadH, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Day rows take both their text and their optional suffix from dayListLabel. Note
                // rows always show the title with "Note".
                val (name, suffix) = when (val r = ref.ref) {
                    is PageRef.Day -> dayListLabel(r.date)
                    is PageRef.Note -> ref.title to "Note"
                }
                // A weight with fill = false lets a long name shrink and end in an ellipsis, which
                // keeps the suffix visible.
                Text(
                    name,
                    color = colors.ink,
                    fontFamily = geist,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (suffix != null) Text(
                    "  ·  $suffix",
                    color = colors.muted,
                    fontFamily = geist,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Resolve [[Target]] to a page: exact date, else note title, else note file name. */
fun resolveLink(vault: Vault, target: String): PageRef? {
    // Only ISO-formatted text parses as a date. runCatching turns a parse failure into null, so
    // the code goes on to the note checks.
    runCatching { java.time.LocalDate.parse(target.trim()) }.getOrNull()?.let { return PageRef.Day(it) }
    val notes = vault.notes()
    // Matching ignores case. If several notes share a title, the first one from vault.notes()
    // wins, and any title match beats a file-name match.
    val title = notes.find { it.title.equals(target.trim(), ignoreCase = true) }
    if (title != null) return PageRef.Note(title.path)
    // Returns null when no note title or file name matches.
    return notes.find { it.file.nameWithoutExtension.equals(target.trim(), ignoreCase = true) }
        ?.let { PageRef.Note(it.path) }
}
