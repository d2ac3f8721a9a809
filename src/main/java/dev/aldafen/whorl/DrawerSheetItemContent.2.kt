/*
 * Draws one day row of the drawer: an item that opens its date, plus a menu bound to that date.
 * All rows share one menu state, so writing "day:" plus a date opens only the matching row's menu,
 * and null closes every menu.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.time.LocalDate

@Composable
fun LazyItemScope.DrawerSheetItemContent(
    item: Pair<LocalDate, String>,
    atHome: Boolean,
    page: PageRef,
    today: LocalDate,
    colors: WhorlColors,
    onOpenPage: (LocalDate) -> Unit,
    menu: MutableState<String?>,
    ask: MutableState<AskUser?>,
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
            DrawerSheetMenuContent(date, ask, menu, colors)
        }
    }
}
