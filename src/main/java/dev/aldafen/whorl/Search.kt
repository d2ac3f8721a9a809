/*
 * Implements the search screen: a field at the top and a lazy list of results, with the vault's
 * text index loaded once in the background. Each query is folded and split into terms. A page
 * matches only if every term appears in its folded text. At most 60 matches become Hit rows, each
 * carrying a highlighted snippet built by snippetFor. With a blank query, shortcut rows show in
 * place of results. While the index is still null, a loading row shows. ResultRow renders each hit
 * and opens its page through onOpenPage.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Search — a pinned-top search field (autofocused) above a result list. With no query it shows
 * shortcuts; as you type it searches days and notes (plain text, with short snippets). The index
 * is built off the UI thread. */

@Composable
fun SearchScreen(
    colors: WhorlColors,
    vault: Vault,
    onClose: () -> Unit,
    onOpenPage: (PageRef) -> Unit,
    onNewNote: () -> Unit,
    onStats: () -> Unit,
    onSettings: () -> Unit,
) {
    // Holds the whole text-field value, cursor and selection included. The clear button and the
    // blank-state checks read and reset this same state.
    val fieldState = remember { mutableStateOf(TextFieldValue("")) }
    var field by fieldState
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs once, on first composition. Any exception from requestFocus is swallowed, so a failed
    // autofocus leaves the field unfocused instead of crashing the screen.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Indexed corpus — built once, off the UI thread.
    val index = produceState<List<PageText>?>(null) {
        // The index stays null until index returns on the IO dispatcher. The list treats
        // null as "still loading".
        value = withContext(Dispatchers.IO) { vault.index() }
    }

    val query = field.text
    // Recomputed only when the query, the loaded index or the colours change. Colours are a key
    // because the snippets bake the ink colour into their spans.
    val hits = remember(query, index.value, colors) {
        // Blank pieces are dropped, so a whitespace-only query gives no terms. No term is ever an
        // empty string, and the highlight loop in snippetFor depends on that. For example, "  red
        // apple " yields two terms.
        val terms = fold(query.trim()).split(Regex("\\s+")).filter { it.isNotBlank() }
        val pages = index.value
        // Matching is AND over plain substrings: "red apple" hits a page containing "apple…
        // reddish" but not one with only "red". Only the first 60 matches in index order are kept,
        // so snippets are built for at most 60 pages.
        if (terms.isEmpty() || pages == null) emptyList() else pages
            .filter { p -> terms.all { p.folded.contains(it) } }
            .take(60)
            .map { Hit(it, snippetFor(it, terms, colors)) }
    }

    val list = rememberLazyListState()
    // derivedStateOf turns the scroll position into a single boolean. Readers then recompose only
    // when it flips, not on every scrolled pixel.
    val scrolled by remember { derivedStateOf { list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 0 } }

    Column(
        Modifier.fillMaxSize().background(colors.page).statusBarsPadding().imePadding(),
    ) {
        // Pinned top bar: back button and search field with a clear button.
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(start = 4.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TapIconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back", tint = colors.ink) }
            Spacer(Modifier.width(4.dp))
            Row(
                Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(Metrics.corner))
                    .background(colors.surface)
                    .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = colors.muted)
                Box(Modifier.weight(1f).padding(start = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the text field in the same Box and disappears
                    // once any character, even a space, is typed.
                    if (field.text.isEmpty()) {
                        Text("Search days and notes", color = colors.muted, fontSize = 15.sp, fontFamily = geist, maxLines = 1)
                    }
                    BasicTextField(
                        value = field,
                        onValueChange = { field = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(focus),
                        textStyle = TextStyle(color = colors.ink, fontSize = 15.sp, fontFamily = geist),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { keyboard?.hide() }),
                        singleLine = true,
                        cursorBrush = SolidColor(colors.ink),
                    )
                }
                // The Spacer in the else branch keeps some end padding when the clear button is
                // absent.
                if (field.text.isNotEmpty()) {
                    TapIconButton(onClick = { field = TextFieldValue("") }, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Close, "Clear", Modifier.size(18.dp), tint = colors.muted)
                    }
                } else {
                    Spacer(Modifier.width(8.dp))
                }
            }
        }
        // The divider is invisible while the list is at its top and fully opaque once it scrolls.
        Hairline(colors, alpha = if (scrolled) 1f else 0f)

        LazyColumn(
            Modifier.fillMaxSize(),
            state = list,
            contentPadding = PaddingValues(start = 8.dp, top = 8.dp, end = 8.dp, bottom = 24.dp),
        ) {
            // Branch order matters. A blank query shows shortcuts even before the index loads.
            // Loading is checked before "no results", so an unloaded index never reads as zero
            // matches.
            when {
                // Blank state — shortcuts instead of an empty panel.
                field.text.isBlank() -> {
                    item { GoToSectionItem(colors)(this) }
                    item { TodayRowItem(colors, onOpenPage)(this) }
                    item { NewNoteRowItem(colors, onNewNote)(this) }
                    item { StatsRowItem(colors, onStats)(this) }
                    item { SettingsRowItem(colors, onSettings)(this) }
                }
                index.value == null -> item { SearchingItem(colors)(this) }
                hits.isEmpty() -> item { NothingFoundItem(colors, fieldState)(this) }
                else -> {
                    item { ResultsLabelItem(colors, hits)(this) }
                    // Lazy list keys must be unique, so each page ref is expected to appear at
                    // most once in the index.
                    items(hits, key = { it.page.ref.toString() }) { hit ->
                        ResultRow(colors, hit, onOpenPage)
                    }
                }
            }
        }
    }
}

/** A result: a small page glyph column + a medium-weight title (with the page kind appended) and a snippet. */
@Composable
internal fun ResultRow(colors: WhorlColors, hit: Hit, onOpenPage: (PageRef) -> Unit) {
    val ref = hit.page.ref
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Metrics.smallCorner))
            .tappable { onOpenPage(ref) }
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (ref is PageRef.Day) Icons.Outlined.CalendarToday else Icons.Outlined.Description,
            null,
            Modifier.padding(top = 1.dp).size(18.dp),
            tint = colors.muted,
        )
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // dayListLabel supplies both the title and an optional kind for days. Notes use their
            // stored title and always get the kind "Note".
            val (title, kind) = when (ref) {
                is PageRef.Day -> dayListLabel(ref.date)
                is PageRef.Note -> hit.page.title to "Note"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    Modifier.weight(1f, fill = false),
                    color = colors.ink,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = geist,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // When the kind is null, only the title is shown, with no separator dot.
                if (kind != null) Text("  ·  $kind", color = colors.muted, fontSize = 13.sp, fontFamily = geist, maxLines = 1)
            }
            // The snippet is empty when no single plain line contains a term. The row then shows
            // just the title.
            if (hit.snippet.length > 0) {
                Text(hit.snippet, Modifier.padding(top = 3.dp), color = colors.muted, fontSize = 14.sp, lineHeight = 20.sp, fontFamily = geist, overflow = TextOverflow.Ellipsis, maxLines = 2)
            }
        }
    }
}

/** A short single-line excerpt around the first match, with terms in the ink colour. */
private fun snippetFor(page: PageText, terms: List<String>, colors: WhorlColors): AnnotatedString {
    // Takes the first line that, after plainLine, contains any term. A page can match across lines
    // with no line holding a term, and then the empty snippet is returned.
    val line = page.text.lineSequence()
        .map { plainLine(it) }
        .firstOrNull { line -> terms.any { fold(line).contains(it) } }
        ?: return AnnotatedString("")
    // If folding changed the length, fall back to lowercase so indices line up with the line.
    val folded = fold(line).takeIf { it.length == line.length } ?: line.lowercase(Locale.ROOT)
    // The earliest match of any term is used. If the lowercase fallback finds no term, it becomes
    // 0 and the line is shown from its start.
    val match = terms.mapNotNull { folded.indexOf(it).takeIf { i -> i >= 0 } }.minOrNull() ?: 0
    var start = 0
    var visible = line
    // Only lines whose first match lies past column 48 are trimmed. The cut goes about 24
    // characters before the match, at the last space. For example, match 100 gives from 76. A
    // space at 70 gives start 71, and the visible text is "…" plus the line from 71, so the match
    // lands at index 30. With no space, start becomes 77.
    if (match > 48) {
        val from = match - 24
        val space = line.lastIndexOf(' ', from).takeIf { it >= 0 } ?: from
        start = space + 1
        visible = "…" + line.substring(start)
    }
    // The same one-character "…" prefix is added to the folded copy. Each index in visibleFolded
    // therefore points at the same character in visible.
    val visibleFolded = (if (start > 0) "…" else "") + folded.substring(start)
    return buildAnnotatedString {
        append(visible)
        for (term in terms) {
            // Every occurrence of each term is styled. The search resumes after each hit, so one
            // term never overlaps itself, but different terms may overlap and their styles then
            // stack. An empty term would match at the same index forever.
            var i = visibleFolded.indexOf(term)
            while (i >= 0) {
                addStyle(SpanStyle(color = colors.ink, fontWeight = FontWeight.Medium), i, i + term.length)
                i = visibleFolded.indexOf(term, i + term.length)
            }
        }
    }
}
