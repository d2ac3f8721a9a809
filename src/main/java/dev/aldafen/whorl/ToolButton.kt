/*
 * A private Compose button draws a 40dp-high row holding an icon and a text label, and hands the
 * caller's haptic choice and onClick to tappable. The selected flag picks the tint for both icon
 * and label from the shared WhorlColors.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The ToolButton composable: a small tappable row that shows an icon and a label,
// tinted by the selected state.
@Composable
private fun ToolButton(
    colors: WhorlColors,
    label: String,
    icon: ImageVector,
    selected: Boolean = false,
    haptic: Haptic = Haptic.Tap,
    onClick: () -> Unit,
) {
    // Clip comes before tappable, so anything tappable draws is cut to the rounded shape; padding
    // comes after it, so the 9dp side margins still respond to taps.
    Row(
        Modifier.height(40.dp).clip(RoundedCornerShape(Metrics.smallCorner))
            .tappable(haptic = haptic, onClick = onClick).padding(horizontal = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label beside it names the button.
        Icon(
            icon, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = if (selected) colors.ink else colors.soft,
        )
        Spacer(Modifier.width(6.dp))
        // This uses the same selected-to-ink, otherwise-soft rule as the icon, so both change tint
        // together.
        Text(label, color = if (selected) colors.ink else colors.soft, fontSize = 13.sp, fontFamily = geist)
    }
}
