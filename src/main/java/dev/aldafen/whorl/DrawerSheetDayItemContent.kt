/*
 * Draws one day row of the drawer: an item that opens its date, plus a menu bound to that date.
 * All rows share one menu state, so writing "day:" plus a date opens only the matching row's menu,
 * and null closes every menu.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

@Composable
internal fun LazyItemScope.DrawerSheetItemContent(
    item: Pair<LocalDate, String>,
    atHome: Boolean,
    page: PageRef,
    today: LocalDate,
    colors: WhorlColors,
    onOpenPage: (LocalDate) -> Unit,
    menu: MutableState<String?>,
    ask: MutableState<Ask?>,
) {
    val (date, preview) = item
    // A day counts as open only while the home page isn't shown
    val open = !atHome && page is PageRef.Day && page.date == date
    val isToday = date == today

    Box(Modifier) {
        DrawerItem(
            colors,
            open,
            remember(
                onOpenPage,
                date,
            ) {
                {
                    onOpenPage(
                        date,
                    )
                }
            },
            remember(date) { { menu.value = "day:$date" } },
            null,
        ) {
            DrawerSheetDayItemContent(date, open, isToday, colors, preview)
        }
        // Shown only while the shared string equals this row's own "day:" tag.
        DrawerMenu(
            colors,
            menu.value == "day:$date",
            remember { { menu.value = null } },
        ) {
            DeleteMenuItemContent(colors, date, menu, ask)()
        }
    }
}

// A day row's label: Today or the short date, then the day's first line, muted and cut to fit.
@Composable
private fun RowScope.DrawerSheetDayItemContent(
    date: LocalDate,
    open: Boolean,
    isToday: Boolean,
    colors: WhorlColors,
    preview: String,
) {
    Text(
        if (isToday) "Today" else shortDate(date),
        color = if (open) colors.ink else colors.soft,
        fontSize = 15.sp,
        fontWeight = if (open) FontWeight.Medium else FontWeight.Normal,
        fontFamily = geist,
        maxLines = 1,
    )
    Spacer(Modifier.width(10.dp))
    Text(
        preview,
        Modifier.weight(1f),
        color = colors.muted,
        fontSize = 13.sp,
        fontFamily = geist,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
