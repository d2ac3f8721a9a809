/*
 * Builds the navigation drawer's contents from values and callbacks passed in at construction, and
 * keeps no state of its own except through the shared menu holder. Content lays out a full-height
 * row with two parts: a weighted column, and a vertical hairline on the right. The column has a
 * fixed header, then a scrolling list, then pinned bottom actions. The list draws notes from rows
 * and days from byMonth. Every tap is passed to a callback, apart from the per-note overflow menu,
 * which stores the open row's key in menu.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

// Content of the drawer sheet: title, search, Home, the notes and days
// list grouped by month, and the bottom actions.
internal class DrawerSheetLayout(
    private val colors: WhorlColors,
    private val onNewNote: (String) -> Unit,
    private val data: State<DrawerData?>,
    private val rows: List<NoteRow>,
    private val state: EditorState,
    private val atHome: Boolean,
    private val page: PageRef,
    private val onOpenPage: (PageRef) -> Unit,
    private val onRenameNote: (PageRef) -> Unit,
    private val byMonth: Map<YearMonth, List<Pair<LocalDate, String>>>,
    private val today: LocalDate,
    private val onSearch: () -> Unit,
    private val onHome: () -> Unit,
    private val ask: MutableState<Ask?>,
    private val menu: MutableState<String?>,
    private val onStats: () -> Unit,
    private val onSettings: () -> Unit,
    private val onLockVault: (() -> Unit)?,
) {
    /**
     * Content is a member extension on ColumnScope, so a caller needs an instance of this class
     * and a ColumnScope receiver in scope to call it.
     */
    @Composable
    fun ColumnScope.Content() {
        // fillMaxHeight on the row lets the trailing VerticalHairline run the full height of the
        // sheet.
        Row(Modifier.fillMaxHeight()) {
            // weight(1f) gives this column all the row's width except what the hairline takes.
            Column(Modifier.weight(1f).fillMaxHeight()) {
                // statusBarsPadding keeps the title and search box below the status bar.
                Column(Modifier.statusBarsPadding().padding(start = 20.dp, top = 14.dp, end = 12.dp)) {
                    Text("Whorl", color = colors.ink, fontSize = 26.sp, fontFamily = geistPixel)

                    Spacer(Modifier.height(14.dp))
                    // The search box only calls onSearch and takes no text here. Clip and border
                    // use the same corner shape, so the outline follows the clipped edge.
                    Row(Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(Metrics.corner)).border(1.dp, colors.line, RoundedCornerShape(Metrics.corner)).tappable(onClick = onSearch).padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Search, null, tint = colors.muted, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp)); Text("Search", color = colors.muted, fontSize = 15.sp, fontFamily = geist)
                    }
                    Spacer(Modifier.height(6.dp))

                    IconRow(colors, "Home", Icons.Outlined.Home, onHome)
                }

                // weight(1f) lets the list fill the space between the header and the bottom
                // actions. The list scrolls while both of those stay in place.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(start = 8.dp, top = 12.dp, end = 8.dp, bottom = 12.dp)) {
                    // Fixed string keys for header items must stay distinct from note row keys and
                    // from the month: and day: keys below, because the list rejects duplicate
                    // keys.
                    item("notes-head") {
                        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("NOTES", color = colors.muted, fontSize = 12.sp, fontFamily = geist, letterSpacing = 0.6.sp, modifier = Modifier.weight(1f))
                            Icon(Icons.Outlined.Add, "New note", tint = colors.muted, modifier = Modifier.size(16.dp).tappable { onNewNote("") })
                        }
                    }
                    // The placeholder appears only when data.value is non-null and rows is empty.
                    // While data.value is null, an empty list shows just the header. Reading
                    // data.value here also recomposes this list when that State changes.
                    if (data.value != null && rows.isEmpty()) {
                        item("no-notes") {
                            Text("No notes yet", color = colors.muted, fontSize = 14.sp, fontFamily = geist, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                        }
                    }
                    // Folders and notes are drawn by the shared row content, with their menus.
                    val noteItem = DrawerSheetItemContent(rows, colors, state, menu, onNewNote, ask, atHome, page, onOpenPage, onRenameNote)
                    items(rows.size, key = { rows[it].key }) { noteItem(this, it) }
                    item("days-head") {
                        Text("DAYS", color = colors.muted, fontSize = 12.sp, fontFamily = geist, letterSpacing = 0.6.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp))
                    }
                    // Each month adds one header item and then its days, in the map's iteration
                    // order. The keys come from the YearMonth and LocalDate strings, so the same
                    // date listed under two months would repeat a key.
                    for ((month, days) in byMonth) {
                        item("month:$month") {
                            Text(month.format(monthFmt), color = colors.muted, fontSize = 12.sp, fontFamily = geist, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
                        }
                        // Each day row opens its date and carries its own menu.
                        items(days, key = { "day:${it.first}" }) { day ->
                            DrawerSheetItemContent(day, atHome, page, today, colors, { onOpenPage(PageRef.Day(it)) }, menu, ask)
                        }
                    }
                }

                Hairline(colors)
                // navigationBarsPadding keeps the bottom actions above the navigation bar.
                Column(Modifier.navigationBarsPadding().padding(8.dp)) {
                    IconRow(colors, "Statistics", Icons.Outlined.BarChart, onStats)
                    IconRow(colors, "Settings", Icons.Outlined.Settings, onSettings)
                    // Lock appears only when a callback was supplied and the vault reports
                    // isSealedVault. Because onLockVault is a private val, the null check
                    // smart-casts it for the call.
                    if (onLockVault != null && state.vault.isSealedVault()) IconRow(colors, "Lock", Icons.Outlined.Lock, onLockVault)
                }
            }
            VerticalHairline(colors)
        }
    }
}
