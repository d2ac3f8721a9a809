/*
 * Draws the edit bar shown above the keyboard while a block is being edited, along with its
 * labeled tool buttons. EditBar reads the block's current text to tell whether it is a checkbox.
 * It lays out the Thought, Paragraph and Box tools on the left, and delete and Done on the right.
 * Each tool hands its block to an EditorState method, while onDone is the caller's way out of edit
 * mode. ToolButton draws an icon over a small word inside TapIconButton, inking both when active.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.SubdirectoryArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ══════════════════════════════════════════════════════════════════════
//  THE EDIT BAR — fixed at the keyboard's top, holding block actions.
// ══════════════════════════════════════════════════════════════════════

/**
 * The bar above the keyboard, holding this block's actions.
 */
@Composable
internal fun EditBar(c: WhorlColors, state: EditorState, block: Block, onDone: () -> Unit) {
    // A positive checkbox prefix length on the field's current text marks the block as a box; a
    // zero result means plain text.
    val isBox = checkboxPrefix(block.field.value.text) > 0

    // The surface background keeps the bar opaque over whatever scrolls beneath, and the hairline
    // separates it from the page content.
    Column(
        Modifier.fillMaxWidth().background(c.surface),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Hairline(c)
        // Because navigationBarsPadding comes before height, the 52dp applies inside the inset, so
        // the bar is 52dp plus the navigation bar's height.
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(52.dp)
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Adds a branch to this block through the editor state; the bar itself keeps no
            // result.
            ToolButton(c, "Thought", Icons.Outlined.SubdirectoryArrowRight) {
                state.addBranchTo(block)
            }
            // Adds a paragraph after this block.
            ToolButton(c, "Paragraph", Icons.AutoMirrored.Outlined.Notes) {
                state.addParagraphAfter(block)
            }
            // The icon, the active ink and the haptic all follow isBox: checking a box gives a
            // haptic, while unchecking one passes Haptic.Off.
            ToolButton(
                c, "Box",
                if (isBox) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                active = isBox,
                haptic = if (isBox) Haptic.Off else Haptic.On,
            ) { state.toggleBox(block) }

            // The weighted spacer takes all leftover width, pushing delete and Done to the right
            // edge.
            Spacer(Modifier.weight(1f))

            // Delete drops the block with what it led to; a heavy haptic marks it.
            TapIconButton(
                onClick = { state.deleteBlock(block) },
                haptic = Haptic.Heavy,
            ) {
                Icon(
                    Icons.Outlined.Delete, "Delete, with what it led to",
                    Modifier.size(20.dp), tint = c.muted,
                )
            }

            // Done — the way out of edit.
            Text(
                "Done",
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(c.ink)
                    .tappable { onDone() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = c.page, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = geist,
            )
            // Together with the row's 6dp horizontal padding, this gives Done 12dp from the right
            // edge.
            Spacer(Modifier.width(6.dp))
        }
    }
}

/** One tool: glyph over a small word, inked when its toggle is on. */
@Composable
private fun ToolButton(
    c: WhorlColors,
    label: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    active: Boolean = false,
    haptic: Haptic? = null,
    onAction: () -> Unit,
) {
    // A null haptic is passed straight through to TapIconButton when the caller sets none.
    TapIconButton(onClick = onAction, haptic = haptic) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The active flag switches the icon tint and the label's colour and weight together.
            Icon(icon, label, Modifier.size(22.dp), tint = if (active) c.ink else c.muted)
            Spacer(Modifier.height(1.dp))
            // At 8.5sp with a 9sp line height, a long label wraps to at most two tight lines under
            // the 22dp icon.
            Text(
                label,
                color = if (active) c.ink else c.muted,
                fontSize = 8.5.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                fontFamily = geist, textAlign = TextAlign.Center, lineHeight = 9.sp, maxLines = 2,
            )
        }
    }
}
