/*
 * Turns a tap on a painted block into one action, tried in this order: tick, no text, link, then
 * plain text. The tap point is first mapped from the outer box into the tick's or the text's own
 * coordinates, and the tap is ignored while the outer box is unknown. For plain text, the layout
 * offset is looked up in rawIndex after being clamped to its last index, then shifted by prefix to
 * give the caret position in the source.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * A tap on a block is one of four things, decided from the layouts that were painted:
 *   on the tick  -> tick the task
 *   on a link    -> open that page
 *   no text      -> put the caret at the end of the block
 *   on the text  -> put the caret where the finger was
 */
class BlockTapHandler(
    private val coords: BlockCoords,
    private val rendered: Rendered,
    private val state: EditorState,
    private val haptics: Haptics,
    private val onOpenPage: (PageRef) -> Unit,
    private val block: Block,
    private val prefix: Int,
    private val text: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { at ->
            val outer = coords.box ?: return@detectTapGestures
            val check = coords.check
            if (check != null) {
                val p = check.localPositionOf(outer, at)
                // The tick accepts taps up to 12dp outside its bounds on every side, so a near
                // miss still ticks.
                val pad = 12.dp.toPx()
                val width = check.size.width
                if (p.x >= -pad && p.y >= -pad && p.x <= width + pad && p.y <= check.size.height + pad) {
                    toggleTick(haptics, block, state)
                    return@detectTapGestures
                }
            }
            val textBox = coords.text
            val layout = coords.layout
            if (textBox == null || layout == null || rendered.text.isEmpty()) {
                // With no layout or no rendered text, the caret goes to the end of the block.
                haptics.play(Haptic.Tick)
                state.focusAt(block, text.length)
                return@detectTapGestures
            }
            val p = textBox.localPositionOf(outer, at)
            val offset = layout.getOffsetForPosition(p)
            val span = p.y in 0f..layout.size.height.toFloat() && p.x in 0f..layout.size.width.toFloat()
            val link = if (span) rendered.text.getStringAnnotations("link", offset, offset).firstOrNull() else null
            if (link != null) {
                // A link is taken only when the tap falls inside the layout box, because the
                // nearest offset is reported even for taps beyond the text.
                val page = resolveLink(state.vault, link.item)
                // A link that does not resolve plays Wrong and opens nothing.
                haptics.play(if (page != null) Haptic.Tap else Haptic.Wrong)
                if (page != null) onOpenPage(page)
                return@detectTapGestures
            }
            haptics.play(Haptic.Tick)
            val raw = prefix + rendered.rawIndex[offset.coerceIn(0, rendered.rawIndex.lastIndex)]
            state.focusAt(block, raw)
        })
    }
}
