/*
 * Renders one outliner block as a Compose row, then recurses into its children, wrapping each in a
 * box that draws a connector line. Focus and the focus chain choose the text colour, the frame and
 * the border. An unfocused block shows rendered markdown and turns a tap into opening a page link,
 * toggling the checkbox or focusing at a text offset. A focused block hands editing to BodyField.
 * The tap handling relies on a BlockCoords holder, which the layout callbacks fill with positions.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One outliner block plus its children, drawn recursively with connector lines. */
@Composable
fun BlockView(
    block: Block,
    colors: WhorlColors,
    zoom: Float,
    state: EditorState,
    chain: Set<Long>,
    version: Int,
    onOpenPage: (PageRef) -> Unit,
    placeholder: String,
    depth: Int = 0,
) {
    val text = block.field.value.text
    val focused = state.focusedId == block.id
    val inChain = block.id in chain
    val top = depth == 0
    // A lone, unfocused top-level block is drawn without a frame.
    val framed = block.children.isNotEmpty() || !top || focused
    // A top-level block uses 17sp and a nested one 15sp, both scaled by zoom, so a zoom of 1.2
    // gives a top block 20.4sp.
    val fontSize = (if (top) 17 else 15).sp * zoom
    val lineHeight = (if (top) 27 else 23).sp * zoom
    val checkboxPrefix = checkboxPrefix(text)
    val checked = isChecked(text)
    // The first matching case wins, so a ticked, unfocused block stays muted even when it sits on
    // the focus chain.
    val ink = when {
        checked && !focused -> colors.muted
        !focused && !inChain -> colors.soft
        else -> colors.ink
    }
    val style = TextStyle(color = ink, fontSize = fontSize, fontFamily = geist, lineHeight = lineHeight)
    val border = when {
        focused -> colors.near
        inChain -> colors.wire
        else -> colors.line
    }
    // The holder is remembered without keys, so one instance lives across recompositions, and the
    // positioning and text-layout callbacks overwrite its fields in place.
    val coords = remember { BlockCoords() }
    val haptics = LocalHaptics.current
    // Markdown is rendered from the text after the checkbox prefix, and it is rebuilt only when
    // the text, the prefix length or the colours change.
    val rendered = remember(text, checkboxPrefix, colors) { renderMarkdown(text.drop(checkboxPrefix), colors) }
    val density = LocalDensity.current
    val checkSize = 18.dp * zoom
    // Centres the checkbox on the first text line.
    val checkTop = ((with(density) { lineHeight.toDp() } - checkSize) / 2).coerceAtLeast(0.dp)

    // Tapping the checkbox, its focused click and its accessibility action all call this, so each
    // toggle plays the toggle haptic before changing state.
    fun toggleTick() {
        toggleTick(haptics, block, state)
    }

    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (framed) Modifier
                        .clip(BlockShape)
                        .background(if (focused) colors.hover else Color.Transparent)
                        .border(1.dp, border, BlockShape)
                    else Modifier
                )
                .onGloballyPositioned { coords.box = it }
                .then(
                    if (focused) Modifier
                    // The tap handler is attached only while the block is unfocused. It is keyed on
                    // the block id and the rendered text, so it restarts with current links
                    // whenever the markdown changes.
                    else Modifier.pointerInput(
                        block.id,
                        rendered,
                        BlockTapHandler(coords, rendered, state, haptics, onOpenPage, block, checkboxPrefix, text),
                    )
                )
                .padding(horizontal = BlockPadH, vertical = BlockPadV),
            verticalAlignment = Alignment.Top,
        ) {
            if (checkboxPrefix > 0) {
                CheckMark(
                    colors,
                    checked,
                    checkSize,
                    Modifier
                        .padding(top = checkTop)
                        .onGloballyPositioned { coords.check = it }
                        .then(
                            if (focused) Modifier.tappable(role = Role.Checkbox) { toggleTick() }
                            else Modifier
                        )
                        .semantics {
                            // These semantics are set whether the block is focused or not, so
                            // accessibility services can always toggle the tick.
                            role = Role.Checkbox
                            stateDescription = if (checked) "Ticked" else "Not ticked"
                            onClick {
                                toggleTick()
                                true
                            }
                        },
                )
                Spacer(Modifier.width(10.dp))
            } else {
                // Clearing the checkbox coordinates when there is no prefix stops hitsCheck from
                // matching a checkbox layout left over from an earlier pass.
                coords.check = null
            }
            if (focused) {
                // Top-level blocks show the caller's placeholder, and nested blocks show a fixed
                // hint.
                BodyField(block, checkboxPrefix, style, colors, if (top) placeholder else "A thought\u2026", state)
            } else {
                val empty = rendered.text.isEmpty()
                // Empty text shows a placeholder in the wire colour. Its content description is
                // the shown string, so screen readers announce the placeholder.
                val shown = if (empty) AnnotatedString(if (top) placeholder else "An empty thought") else rendered.text
                Text(
                    shown,
                    modifier = Modifier
                        .weight(1f)
                        .onGloballyPositioned { coords.text = it }
                        .semantics { contentDescription = shown.text },
                    onTextLayout = { coords.layout = it },
                    style = if (empty) style.copy(color = colors.wire) else style,
                )
            }
        }
        if (block.children.isNotEmpty()) {
            // The child on the focus chain lights the connector down to it.
            val litIndex = block.children.indexOfFirst { it.id in chain }
            val childLine = 23.sp * zoom
            Column(
                Modifier.padding(start = Indent, top = Gap),
                verticalArrangement = Arrangement.spacedBy(Gap),
            ) {
                // With litIndex 2, children 0 and 1 draw a lit through-line, child 2 draws a lit
                // stub, and later children stay unlit; the last child's connector is drawn as the
                // end of the line.
                block.children.forEachIndexed { index, child ->
                    Box(
                        Modifier.drawConnector(
                            colors,
                            childLine,
                            last = index == block.children.lastIndex,
                            throughLit = litIndex >= 0 && index < litIndex,
                            stubLit = index == litIndex,
                        )
                    ) {
                        // Passing depth + 1 gives every child the nested font sizes, the fixed
                        // hint and a frame.
                        BlockView(child, colors, zoom, state, chain, version, onOpenPage, placeholder, depth + 1)
                    }
                }
            }
        }
    }
}
