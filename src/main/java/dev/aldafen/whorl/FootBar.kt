/*
 * Draws the page footer. When the page reference is a specific day, chevrons move one day back or
 * forward through onPageChange, and a centred label shows the word count, prefixed by a short date
 * unless that day is today. For any other kind of reference, 48dp spacers take the arrows' places
 * and only the count is shown.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

// Footer bar with the previous and next day buttons and the word count for the page.
@Composable
internal fun FootBar(
    colors: WhorlColors,
    ref: PageRef,
    today: LocalDate,
    count: Int,
    onPageChange: (PageRef) -> Unit,
) {
    // The safe cast gives null for any reference that is not a Day, which drops both arrows and
    // the date prefix.
    val day = ref as? PageRef.Day
    Column(Modifier.fillMaxWidth().background(colors.page)) {
        // The separator sits in the column above the row, so the navigation-bar padding applies
        // only to the buttons and label.
        Hairline(colors)
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(52.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (day != null) {
                // Going back has no lower bound, so any day can step to the one before it.
                TapIconButton(
                    onClick = { onPageChange(PageRef.Day(day.date.minusDays(1))) },
                    haptic = Haptic.Tick,
                ) {
                    Icon(Icons.Outlined.ChevronLeft, "The day before", tint = colors.ink)
                }
            } else {
                Spacer(Modifier.width(48.dp))
            }
            // A past day reads as the short date, two spaces, a middle dot and two spaces, then
            // the count; today shows the count alone.
            val datePart = if (day != null && day.date != today) "${shortDate(day.date)}  ·  " else ""
            // Only a count of exactly 1 takes the singular: 0 gives "0 words", 1 gives "1 word"
            // and 2 gives "2 words".
            val words = "$count ${if (count == 1) "word" else "words"}"
            Text(
                "$datePart$words",
                modifier = Modifier.weight(1f),
                color = colors.muted,
                fontFamily = geist,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = tabular,
            )
            if (day != null) {
                // Moving forward is only possible up to today.
                val canForward = day.date.isBefore(today)
                // isBefore is strict, so the button is disabled when the page is today and also
                // for any later date.
                TapIconButton(
                    onClick = { onPageChange(PageRef.Day(day.date.plusDays(1))) },
                    enabled = canForward,
                    haptic = Haptic.Tick,
                ) {
                    // A disabled arrow is tinted with the line colour instead of ink.
                    Icon(
                        Icons.Outlined.ChevronRight,
                        "The day after",
                        tint = if (canForward) colors.ink else colors.line,
                    )
                }
            } else {
                Spacer(Modifier.width(48.dp))
            }
        }
    }
}
