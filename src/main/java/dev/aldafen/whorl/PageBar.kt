/*
 * Draws a page's top bar as one composable that holds no state of its own: the caller passes every
 * flag and callback, and `date` is what counts as today. The title fades and slides on `visible`,
 * and the bottom hairline fades on `lineVisible`.
 */
package dev.aldafen.whorl

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** Top bar of a page: menu button, page name, a "Today" pill when away from today's page, and search. */
@Composable
internal fun PageBar(
    colors: WhorlColors,
    state: EditorState,
    page: PageRef,
    date: LocalDate,
    visible: Boolean,
    lineVisible: Boolean,
    onMenuClick: () -> Unit,
    onSearchClick: () -> Unit,
    onPageSelected: (PageRef) -> Unit,
) {
    // Animates toward 1 or 0 whenever `lineVisible` flips, so the hairline fades in and out
    // instead of popping.
    val lineAlpha by animateFloatAsState(
        targetValue = if (lineVisible) 1f else 0f,
        label = "bar line",
    )
    // The background comes before `statusBarsPadding`, so the page colour also fills the inset
    // behind the status bar while the row sits below it.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(colors.page)
                .statusBarsPadding(),
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(Metrics.barHeight)
                    .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TapIconButton(
                onClick = onMenuClick,
            ) {
                Icon(
                    Icons.Outlined.Menu,
                    contentDescription = "Notes and days",
                    tint = colors.ink,
                )
            }
            // `weight(1f)` gives the title all leftover width, which pushes the Today pill and
            // search to the end; with one line and an ellipsis, a long name is truncated rather
            // than crowding out the buttons.
            Box(
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The slide offset is a third of the text's own height. Entering takes 160 ms and
                // leaving takes 120 ms.
                Appear(
                    visible = visible,
                    enter = fadeIn(tween(160)) + slideInVertically { it / 3 },
                    exit = fadeOut(tween(120)) + slideOutVertically { it / 3 },
                ) {
                    Text(
                        pageBarName(page, state.title),
                        color = colors.ink,
                        fontSize = 18.sp,
                        fontFamily = geistPixel,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The pill shows on any non-Day page, and on a Day page for any date other than
            // `date`. It is hidden only on the Day page for exactly `date`.
            if (!(page is PageRef.Day && page.date == date)) {
                // Keyed on `date` and `onPageSelected`, so the same lambda is reused across
                // recompositions until one of them changes.
                val today = remember(date, onPageSelected) { { onPageSelected(PageRef.Day(date)) } }
                // `RoundedCornerShape(50)` is 50 percent, which makes a full capsule. The clip
                // comes before the border and tap handling so they follow that shape, and the
                // padding comes after `tappable`, so the whole padded pill is the tap area.
                Text(
                    "Today",
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .border(1.dp, colors.line, RoundedCornerShape(50))
                            .tappable(
                                onClick = today,
                            )
                            .padding(
                                horizontal = 14.dp,
                                vertical = 7.dp,
                            ),
                    color = colors.ink,
                    fontSize = 13.sp,
                    fontFamily = geist,
                    fontWeight = FontWeight.Medium,
                )
                // Sits inside the condition, so no gap is left before search when the pill is
                // hidden.
                Spacer(Modifier.width(4.dp))
            }
            TapIconButton(
                onClick = onSearchClick,
            ) {
                Icon(Icons.Outlined.Search, "Search", tint = colors.ink)
            }
        }
        // Drawn below the button row at the animated `lineAlpha`.
        Hairline(colors, alpha = lineAlpha)
    }
}
