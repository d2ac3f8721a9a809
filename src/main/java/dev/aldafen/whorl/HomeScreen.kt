/*
 * Builds the home screen as a composable: a fixed top bar with menu and search buttons, then a
 * scrolling column with today's date, the wordmark, two action buttons and the recent notes. Every
 * action goes out through the callback parameters. The screen's only state is the recent-note
 * list, which it loads from EditorState off the main thread. Anything that bumps state.sidebarTick
 * also refreshes this list.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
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
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built once, using the default locale at the moment the file is first used, so a later locale
 * change does not alter the weekday and month names; the pattern gives the full weekday, the full
 * month name and an unpadded day.
 */
private val homeDateFmt = DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault())

/** The landing screen: top bar, today's date, the wordmark, the main actions and the recent notes. */
@Composable
fun HomeScreen(
    colors: WhorlColors,
    state: EditorState,
    onMenu: () -> Unit,
    onSearch: () -> Unit,
    onToday: () -> Unit,
    onNewNote: () -> Unit,
    onOpenNote: (PageRef) -> Unit,
) {
    // Recent notes, loaded on the IO dispatcher and reloaded whenever sidebarTick changes.
    val recent by produceState(emptyList<NoteInfo>(), state.sidebarTick) {
        // produceState starts from an empty list, so the Recent section is absent until the first
        // load returns. When sidebarTick changes, the running load is cancelled and a new one
        // starts, and the old list stays on screen until the new result arrives.
        value = withContext(Dispatchers.IO) { loadRecent(state) }
    }
    // The outer column paints the page colour over the whole screen; the inner column's weight(1f)
    // gives it all height below the bar, so the bar never scrolls away.
    Column(Modifier.fillMaxSize().background(colors.page), horizontalAlignment = Alignment.Start) {
        // Top bar: menu on the left, search on the right.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().height(Metrics.barHeight).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TapIconButton(onMenu) { Icon(Icons.Outlined.Menu, "Notes and days", tint = colors.ink) }
            // The weighted spacer takes the free width and pushes search to the right edge.
            Spacer(Modifier.weight(1f))
            TapIconButton(onSearch) { Icon(Icons.Outlined.Search, "Search", tint = colors.ink) }
        }
        // navigationBarsPadding comes after verticalScroll, so the inset pads the scrolled content
        // and the last row can be scrolled clear of the navigation bar.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).navigationBarsPadding()
                .padding(start = Metrics.gutter, end = Metrics.gutter, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Today's date as a small label.
            SectionLabel(colors, journalToday().format(homeDateFmt))
            // The wordmark, in the pixel font.
            Text(
                "Whorl",
                color = colors.ink,
                fontSize = 40.sp,
                fontFamily = geistPixel,
            )
            Spacer(Modifier.height(24.dp))
            HomeButton(colors, "Today", primary = true, onTap = onToday)
            Spacer(Modifier.height(10.dp))
            HomeButton(colors, "New note", primary = false, onTap = onNewNote)

            // With no recent notes, the label and its spacing are left out instead of showing an
            // empty heading.
            if (recent.isNotEmpty()) {
                Spacer(Modifier.height(28.dp))
                SectionLabel(colors, "Recent", Modifier.padding(bottom = 4.dp))
                // One plain text row per note, with a full-width tap target.
                recent.forEach {
                    // clip comes before tappable so the press feedback keeps the rounded corners.
                    // wrapContentHeight after the fixed height centres the single line vertically
                    // in the row. Each row hands its own note's ref to onOpenNote.
                    Text(
                        it.title,
                        color = colors.ink,
                        fontSize = 15.sp,
                        fontFamily = geist,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(Metrics.rowHeight)
                            .clip(RoundedCornerShape(Metrics.smallCorner))
                            .tappable(onClick = { onOpenNote(PageRef.Note(it.path)) })
                            .wrapContentHeight(Alignment.CenterVertically),
                    )
                }
            }
        }
    }
}
