/*
 * Draws a private stat card that stacks one large pixel-font value above a small muted caption,
 * inside a rounded box with a thin outline in the caller's theme colors.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A bordered figure: a large value with a caption; a missing value shows as a dash. */
@Composable
internal fun Figure(c: WhorlColors, value: String?, label: String, modifier: Modifier = Modifier) {
    // Modifier order matters: clip and border share one corner shape so the outline follows the
    // clipped edge, and padding comes last so the text sits inside the border instead of under it.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(Metrics.corner))
            .border(1.dp, c.line, RoundedCornerShape(Metrics.corner))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Because maxLines is 1, a long value is cut off rather than wrapping onto extra lines and
        // making the card taller.
        Text(
            value ?: "–",
            color = c.ink,
            fontFamily = geistPixel,
            fontSize = 32.sp,
            lineHeight = 38.sp,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        // The caption uses the plain font and muted color and is also held to a single line.
        Text(label, color = c.muted, fontFamily = geist, fontSize = 13.sp, maxLines = 1)
    }
}
