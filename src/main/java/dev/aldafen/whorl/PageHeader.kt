/*
 * Draws the pinned header of a page pane: a dot field fills a fixed-height box, and a heading
 * column is anchored to its bottom-left. A day page shows its display name with a date line
 * beneath. A note page shows an editable single-line title backed by the shared editor state, plus
 * a "Note" caption that can name the note's source. Each title edit rewrites newlines as spaces,
 * stores the result in editor.titleField and editor.title in that order, then calls
 * editor.edited(), so the save sees the new title. Zoom scales the heading and title sizes, while
 * caption text stays at a fixed 12sp.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/** A calendar day picked in the bar: hand it up as that day's page. */
private fun pageBarDayPicked(onOpen: (PageRef) -> Unit, target: LocalDate) = onOpen(PageRef.Day(target))

/** Pinned top of the page pane - the dot-tiled ceiling the body scrolls
 *  beneath.
 *
 *  For a DAY the heading is the page's identity: the full Geist Pixel
 *  day name in [WhorlColors.ink], the date line under it. [HeaderHeight]
 *  is the band size - the dot field fills it. */
@Composable
internal fun PageHeader(colors: WhorlColors, zoom: Float, editor: EditorState, ref: PageRef, onOpen: (PageRef) -> Unit) {
    // A Box stacks its children in order, so the dot field is drawn first and sits beneath the
    // heading.
    Box(modifier = Modifier.fillMaxWidth().height(HeaderHeight)) {
        // Dot field behind whatever the bar shows.
        DotField(colors, Modifier.fillMaxSize())

        // Heading pinned to the BOTTOM of the bar.
        Column(
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The branch decides which widgets appear and whether the editor state is used at all;
            // the day heading reads only ref.date.
            when (ref) {
                is PageRef.Day -> {
                    // Both the font size and the line height are multiplied by zoom, so their
                    // ratio holds; at a zoom of 1.5 the name is 66sp on a 75sp line. With maxLines
                    // = 1, a long name cannot grow past one line.
                    Text(
                        text = dayDisplayName(ref.date),
                        color = colors.ink,
                        fontFamily = geistPixel,
                        fontSize = 44.sp * zoom,
                        lineHeight = 50.sp * zoom,
                        maxLines = 1,
                    )
                    // Small breathing gap between the heading and its caption.
                    Spacer(Modifier.height(2.dp))
                    // The caption is built from the same ref.date as the heading, so the two
                    // always describe the same day.
                    SectionLabel(
                        colors = colors,
                        text = dayDateLine(ref.date),
                    )
                }
                // A note's identity is its TITLE top-left - the editable
                // title field. Geist Pixel, ink, 34sp, with a provenance
                // caption below. "Untitled" in wire when nothing is set.
                is PageRef.Note -> {
                    // Editable title: edits run through the editor's own
                    // save choke point.
                    BasicTextField(
                        value = editor.titleField,
                        onValueChange = { raw ->
                            // Single line: collapse what arrives - one-line
                            // pastes, IME ENTER.
                            val oneLine = raw.copy(
                                text = raw.text.replace('\n', ' ')
                            )
                            editor.titleField = oneLine
                            editor.title = oneLine.text
                            editor.edited()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            // The note just created lands its caret here.
                            .focusRequester(editor.titleFocus)
                            .onFocusChanged {
                                // Focusing the title clears editor.focusedId, so no paragraph is
                                // recorded as focused while the caret is in the title.
                                if (it.isFocused) editor.focusedId = null
                            },
                        textStyle = TextStyle(
                            color = colors.ink,
                            fontSize = 34.sp * zoom,
                            fontFamily = geistPixel,
                            lineHeight = 42.sp * zoom
                        ),
                        // Sentences capitalisation; NEXT drops into the first
                        // paragraph's head.
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next,
                            capitalization = KeyboardCapitalization.Sentences
                        ),
                        keyboardActions = KeyboardActions(onNext = {
                            editor.paragraphs.firstOrNull()
                                ?.let { editor.focusAt(it, it.text.length) }
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.ink),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.CenterStart) {
                                // The placeholder appears only while the title text is empty and
                                // vanishes once a character is typed. It is drawn before inner(),
                                // so the field and its caret draw over it in the same box.
                                if (editor.titleField.text.isEmpty()) {
                                    // The placeholder uses the field's font, size and line height,
                                    // so it lines up exactly with typed text and the header does
                                    // not shift when the first character arrives.
                                    Text(
                                        text = "Untitled",
                                        color = colors.wire,
                                        fontFamily = geistPixel,
                                        fontSize = 34.sp * zoom,
                                        lineHeight = 42.sp * zoom
                                    )
                                }
                                // inner() is the text field itself; the decoration box must call
                                // it, or the title would not appear or accept input.
                                inner()
                            }
                        }
                    )
                    // This is the same 2dp gap used in the day branch, so both kinds of caption
                    // sit the same distance below their heading.
                    Spacer(Modifier.height(2.dp))
                    // One small provenance label under the title. Tap jumps
                    // to the source.
                    val source = remember(editor.structural, editor.saveSignal) {
                        // The call reads editor.paragraphs but is keyed only on editor.structural
                        // and editor.saveSignal, so a change that bumps neither keeps the
                        // previously computed source.
                        editor.vault.cameFrom(editor.paragraphs)
                    }
                    // Centres the "Note" label and the optional provenance clause on one line.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SectionLabel(colors = colors, text = "Note")
                        // Omit the provenance clause when there is no source
                        // or it matches the title.
                        // The clause is skipped for a null source, or when the source equals the
                        // title; a note titled "Walk" with source "Walk" shows only "Note".
                        if (source != null && source != editor.title) {
                            // runCatching turns a parse failure into null, so any source that is
                            // not an ISO date is shown by its own name.
                            val sourceDay = runCatching { LocalDate.parse(source) }.getOrNull()
                            // The separator is muted and stays at a fixed 12sp at any zoom, like
                            // the rest of the caption.
                            Text(
                                text = "  ·  came from ",
                                color = colors.muted,
                                fontFamily = geist,
                                fontSize = 12.sp,
                            )
                            // The shown text may be a day's list label, but a tap resolves the raw
                            // source string. If resolveLink returns null, the tap does nothing;
                            // otherwise the resolved page is passed to onOpen.
                            Text(
                                // A day source shows its list label, not the
                                // raw ISO date.
                                text = sourceDay?.let { dayListLabel(it).first } ?: source,
                                modifier = Modifier.tappable(
                                    onClick = { resolveLink(editor.vault, source)?.let(onOpen) }
                                ),
                                color = colors.soft,
                                fontFamily = geist,
                                fontSize = 12.sp,
                                textDecoration = TextDecoration.Underline,
                                overflow = TextOverflow.Ellipsis,
                                // A long one truncates with an ellipsis on one line.
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
