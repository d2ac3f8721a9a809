/*
 * Renders the editable body of one block: the block keeps its full text, including any leading
 * marker, in `block.field`, but the text field sees only the body after the first `prefix`
 * characters. Values going into the field have their selection and composition shifted left by the
 * prefix. Edits coming back are shifted right and joined to the current checkbox marker, then
 * written to both `block.field` and `block.text` before `state.edited()` is called. Focus uses a
 * per-block requester from `EditorState`, and a second effect scrolls the caret into view.
 * `toggleTick` plays the haptic and then changes the tick through the state.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

/**
 * One checkbox tick/untick: the toggled haptic, then the mutation.
 */
internal fun toggleTick(haptics: Haptics, block: Block, state: EditorState) {
    // The haptic gets the state the tick will have after the toggle. It reads `block.text` before
    // `state.toggleTick` changes it, so these two calls must stay in this order.
    haptics.toggle(!isChecked(block.text))
    state.toggleTick(block)
}

/** The editable body of a block with a [BasicTextField]. */
@Composable
internal fun BodyField(
    block: Block,
    prefix: Int,
    style: TextStyle,
    colors: WhorlColors,
    placeholder: String,
    state: EditorState,
) {
    // Moves a range by `by` characters, kept within 0..length.
    fun shift(range: TextRange, by: Int, length: Int): TextRange =
        TextRange((range.start + by).coerceIn(0, length), (range.end + by).coerceIn(0, length))

    val haptics = LocalHaptics.current
    // The field edits only the body: the first `prefix` characters (the marker) are left out of the visible value.
    val full = block.field.value
    val bodyValue = full.text.drop(prefix)
    // With prefix 4, a full selection of 6..6 becomes 2..2. A caret inside the marker, such as 1,
    // clamps to 0, so the field never gets a negative offset.
    val newSelection = shift(full.selection, -prefix, bodyValue.length)
    val newComposition = full.composition?.let { shift(it, -prefix, bodyValue.length) }
    // The field value: the body text plus the cursor and any composition span.
    val bodyFieldValue = TextFieldValue(bodyValue, newSelection, newComposition)
    // The same requester is attached by `focusRequester` below and used by the focus effect, so
    // both refer to this block's field.
    val fieldRequester = state.requesterFor(block.id)
    // Focus the field for this block; a failed request is ignored.
    LaunchedEffect(block.id) {
        // This is keyed on `block.id`, so it runs when this block's field enters composition or
        // gets a new id, not on every recomposition.
        runCatching { fieldRequester.requestFocus() }
    }
    val bringIntoView = remember { BringIntoViewRequester() }
    // The layout is held in state, so each `onTextLayout` callback that stores a new result
    // relaunches the caret effect below.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val density = LocalDensity.current
    // This is read during composition in pixels, so a change in the keyboard inset recomposes and
    // restarts the caret effect.
    val imeBottom = WindowInsets.ime.getBottom(density)
    // Keep the caret on screen: re-request when the text, caret, layout, or IME inset changes.
    LaunchedEffect(bodyFieldValue.text, bodyFieldValue.selection, layout, imeBottom) {
        val result = layout ?: return@LaunchedEffect
        // The selection end is clamped to the laid-out text length because the stored layout can
        // be from an earlier, shorter text than the current value.
        val cursor = result.getCursorRect(bodyFieldValue.selection.end.coerceIn(0, result.layoutInput.text.length))
        // The caret rect is grown by 24dp above and below, so scrolling leaves space around the
        // caret instead of placing it at the edge.
        val margin = with(density) { 24.dp.toPx() }
        bringIntoView.bringIntoView(
            Rect(cursor.left, cursor.top - margin, cursor.right, cursor.bottom + margin),
        )
    }
    // `onValueChange` takes the marker again from the stored text with `checkboxPrefix` and does
    // not use the `prefix` parameter. For example, with a 4-character marker, a raw caret at 3
    // becomes 7 in the full text.
    BasicTextField(
        value = bodyFieldValue,
        onValueChange = { raw ->
            val oldPrefix = block.field.value.text.take(checkboxPrefix(block.field.value.text))
            val newFull = oldPrefix + raw.text
            // Typing that forms a checkbox marker on a line without one plays the haptic.
            if (oldPrefix.isEmpty() && checkboxPrefix(newFull) > 0) haptics.play(Haptic.On)
            block.field.value = TextFieldValue(
                newFull,
                selection = shift(raw.selection, oldPrefix.length, newFull.length),
                composition = raw.composition?.let { shift(it, oldPrefix.length, newFull.length) },
            )
            block.text = newFull
            state.edited()
        },
        modifier = Modifier.fillMaxWidth()
            .bringIntoViewRequester(bringIntoView)
            .focusRequester(fieldRequester)
            .onFocusChanged { onBodyFocusChanged(state, block, it) },
        textStyle = style,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        onTextLayout = { layout = it },
        cursorBrush = SolidColor(colors.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.TopStart) {
                // An empty body shows the placeholder in the wire colour.
                if (bodyValue.isEmpty()) Text(text = placeholder, style = style.copy(color = colors.wire))
                // The inner field is drawn after the placeholder, so when both appear the field's
                // caret is drawn on top of the placeholder text.
                inner()
            }
        },
    )
}
