/*
 * Draws a full-width home-screen button whose fill and text color depend on whether it is primary,
 * and sorts a day's word count into five heat levels.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeButton(
    colors: WhorlColors,
    text: String,
    primary: Boolean,
    onTap: () -> Unit,
) {
    // The same shape feeds both the clip and the border, so the fill and the outline follow the
    // same rounded corners.
    val shape = RoundedCornerShape(Metrics.corner)
    // Primary buttons are filled with ink; the others only get an outline.
    val fill = if (primary) Modifier.background(colors.ink) else Modifier.border(1.dp, colors.line, shape)
    // Clipping before the fill keeps the ink background inside the corners, and tappable comes
    // before the padding, so it covers the whole box.
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(shape).then(fill).tappable(onClick = onTap).padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Primary text takes the page color so it contrasts with the ink fill.
        Text(text, fontSize = 16.sp, fontFamily = geist, color = if (primary) colors.page else colors.ink)
    }
}

// Maps a day's word count to a heat level from 0 to 4.
internal fun level(words: Int): Int = when {
    words <= 0 -> 0
    // Each upper bound is exclusive: 49 words gives 1, 50 gives 2, and 500 or more gives 4.
    words < 50 -> 1
    words < 200 -> 2
    words < 500 -> 3
    else -> 4
}
