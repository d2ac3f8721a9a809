/*
 * Turns block text into styled display text and draws the tree rail beside each block, with small
 * helpers that shift ranges and record which block has focus. renderMarkdown scans the source
 * repeatedly and takes the earliest delimiter match over all its patterns. It appends the plain
 * text before the match, then the inner text with its style, and records where each rendered
 * character came from in the source. Anything left over is appended unstyled.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Moves both ends by delta and clamps each to 0..max; e.g. range 3..5 with delta -4 and max 10
 * becomes 0..1.
 */
private fun shiftRange(r: TextRange, delta: Int, max: Int): TextRange =
    TextRange((r.start + delta).coerceIn(0, max), (r.end + delta).coerceIn(0, max))

private fun bodyLayout(state: MutableState<TextLayoutResult?>): TextLayoutResult? = state.value

/**
 * Only gaining focus updates focusedId, so a block losing focus leaves the last focused id in
 * place.
 */
internal fun onBodyFocusChanged(state: EditorState, block: Block, focus: FocusState) {
    if (focus.isFocused) {
        state.focusedId = block.id
    }
}

// Draws the rail to the left of a block: a rounded elbow into the block for the
// last child, otherwise a through line, an upper segment and a stub.
internal fun Modifier.drawConnector(
    colors: WhorlColors,
    lineHeight: TextUnit,
    last: Boolean,
    throughLit: Boolean,
    stubLit: Boolean,
): Modifier = this.drawBehind {
    // Coordinates are relative to the block: the rail sits RailX to its left, and the drop starts
    // at -Gap so the line reaches up through the gap above the block.
    val railX = -RailX.toPx()
    val pad = BlockPadV.toPx()
    val stroke = 1.dp.toPx()
    // Vertical padding plus 1dp plus half the line height puts lineY at the middle of the first
    // text line.
    val lineY = pad + 1.dp.toPx() + lineHeight.toPx() / 2f
    val drop = -Gap.toPx()
    fun railColor(lit: Boolean) = if (lit) colors.ink.copy(alpha = 0.75f) else colors.wire
    if (last) {
        val r = 6.dp.toPx()
        val elbow = Path().apply {
            moveTo(railX, drop)
            lineTo(railX, lineY - r)
            // The control point at the corner rounds the turn with radius r before the run into
            // the block.
            quadraticTo(railX, lineY, railX + r, lineY)
            lineTo(0f, lineY)
        }
        drawPath(elbow, color = railColor(stubLit), style = Stroke(stroke))
    } else {
        // Runs down to the block's bottom edge so it meets the rail of the next sibling.
        drawLine(railColor(throughLit), Offset(railX, lineY), Offset(railX, size.height), stroke)
        // The upper segment is shared by both paths, so it lights when either one is lit.
        drawLine(railColor(throughLit || stubLit), Offset(railX, drop), Offset(railX, lineY), stroke)
        drawLine(railColor(stubLit), Offset(railX, lineY), Offset(0f, lineY), stroke)
    }
}

/** Minimal live-markdown rendering: strip delimiters,
 * apply inline styles. Returns the rendered string plus an offset map where
 * `offsets[renderedIdx]` is the index into the source text that the rendered
 * char came from. The returned array has one more entry than the rendered
 * string so the end cursor position is mappable too. */
fun renderMarkdown(text: String, colors: WhorlColors): Rendered {
    // Order matters: longer delimiters before shorter so `**bold**` doesn't get
    // partially matched by the single-`*` rule.
    val patterns: List<Pair<Regex, SpanStyle>> = listOf(
        """\*\*(.+?)\*\*""".toRegex() to SpanStyle(fontWeight = FontWeight.SemiBold),
        """\~\~(.+?)\~\~""".toRegex() to SpanStyle(textDecoration = TextDecoration.LineThrough),
        """`([^`]+?)`""".toRegex() to SpanStyle(fontFamily = geistMono, background = colors.on),
        """==(.+?)==""".toRegex() to SpanStyle(
            color = Color(0xFF0A0A0A),
            background = colors.highlight,
        ),
        """\[\[(.+?)\]\]""".toRegex() to SpanStyle(
            textDecoration = TextDecoration.Underline,
        ),
        // Italic via single asterisk, but not if it's part of a bold pair.
        """(?<!\*)\*([^*]+?)\*(?!\*)""".toRegex() to SpanStyle(fontStyle = FontStyle.Italic),
    )
    // Delimiters are only removed, so the rendered text plus the sentinel never needs more than
    // text.length + 1 entries.
    val map = ArrayList<Int>(text.length + 1)
    val builder = AnnotatedString.Builder()
    var remaining = text
    var consumed = 0
    while (remaining.isNotEmpty()) {
        var earliest: Pair<MatchResult, SpanStyle>? = null
        for ((re, style) in patterns) {
            val m = re.find(remaining) ?: continue
            // The strict < means that on equal start positions the pattern listed first wins.
            if (earliest == null || m.range.first < earliest.first.range.first) {
                earliest = m to style
            }
        }
        if (earliest == null) {
            builder.append(remaining)
            // consumed is the source index of remaining's first character, so each plain character
            // maps to consumed + i.
            for (i in remaining.indices) map.add(consumed + i)
            break
        }
        val (match, style) = earliest
        // Plain text leading up to the match.
        val before = remaining.substring(0, match.range.first)
        builder.append(before)
        for (i in before.indices) map.add(consumed + i)
        // Styled inner.
        val inner = match.groups[1]!!.value
        // For `[[...]]` record a string annotation carrying the inner text.
        val isLink = match.value.startsWith("[[")
        // The annotation is pushed before the style and popped after it, keeping the builder's
        // stack balanced.
        if (isLink) builder.pushStringAnnotation("link", inner)
        builder.pushStyle(style)
        builder.append(inner)
        builder.pop()
        if (isLink) builder.pop()
        // Map each rendered inner char back to its source index inside `text`.
        val innerStartInText = consumed + match.groups[1]!!.range.first
        for (i in inner.indices) map.add(innerStartInText + i)
        // The search resumes after the closing delimiter, so matches never overlap and the inner
        // text is not parsed again for nested styles.
        consumed += match.range.last + 1
        remaining = remaining.substring(match.range.last + 1)
    }
    val rendered = builder.toAnnotatedString()
    map.add(text.length) // sentinel so end-of-text cursors map cleanly
    return Rendered(rendered, map.toIntArray())
}
