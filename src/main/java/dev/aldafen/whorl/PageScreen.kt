/*
 * Lays out the editor screen for one page and ties the editor state to timed side effects.
 * PageScreen reads paragraphs, focus, save and undo signals from EditorState and derives header
 * flags from the shared ScrollState. It passes that state down to the top bar, header, block
 * views, backlinks and bottom bar. Keyed effects restart whenever saveSignal, undoTick or
 * focusTitle changes, so only the latest change in a burst runs to completion. Whether the edit
 * bar or the footer shows depends on whether the focused id resolves to a block.
 */
package dev.aldafen.whorl

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.imePadding
import kotlinx.coroutines.delay

/** Editor screen for one page: the top bar, the scrolling body with header, paragraphs
 * and backlinks, an undo strip, and the edit bar or the footer. */
@Composable
fun PageScreen(
    colors: WhorlColors,
    scale: Float,
    state: EditorState,
    scroll: ScrollState,
    onMenu: () -> Unit,
    onSearch: () -> Unit,
    onOpenPage: (PageRef) -> Unit,
) {
    val paras = state.paragraphs
    // Recomputed only when the focused id or the structural key changes, so typing inside a block
    // reuses the cached chain.
    val chain = remember(state.focusedId, state.structural) { state.chainIds() }
    // word count recomputes on save or structural change, not on every keystroke
    val words = remember(state.saveSignal, state.structural) { state.wordCount() }
    val target = state.page
    val today = journalToday()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // Converted to pixels because ScrollState.value is measured in pixels, not dp.
    val headerPx = with(density) { HeaderHeight.toPx() }
    // header states derived from the scroll offset, passed to the top bar
    val heroActive by remember { derivedStateOf { scroll.value > headerPx * 0.72f } }
    // True as soon as the body scrolls at all, so the title compresses well before heroActive
    // turns on.
    val titleCompressed by remember { derivedStateOf { scroll.value > 0 } }

    // debounced flush after each save signal
    LaunchedEffect(state.saveSignal) {
        // Each new saveSignal cancels the pending delay. Signals at 0, 300 and 500 ms therefore
        // produce a single flush at about 1100 ms. The zero check keeps the first composition from
        // flushing.
        if (state.saveSignal > 0) { delay(600); state.flush() }
    }
    // the undo strip clears itself after five seconds
    LaunchedEffect(state.undoTick) {
        // Keyed on undoTick, so a second deletion restarts the full five seconds instead of
        // inheriting what was left of the first deletion's window.
        if (state.deleted != null) { delay(5_000); state.deleted = null }
    }
    // focus the title when requested, after a short delay
    LaunchedEffect(state.focusTitle) {
        if (state.focusTitle) {
            // Any failure from requestFocus is swallowed. The flag is cleared either way, so the
            // request never repeats on recomposition.
            delay(120); runCatching { state.titleFocus.requestFocus() }; state.focusTitle = false
        }
    }
    // while editing, back stops editing instead of leaving the screen
    BackHandler(enabled = state.focusedId != null) { dismissKeyboard(focusManager, keyboard, state) }

    // imePadding shrinks the page by the keyboard's height
    Column(
        modifier = Modifier.fillMaxSize().background(colors.page).imePadding(),
    ) {
        PageBar(colors, state, target, today, heroActive, titleCompressed, onMenu, onSearch, onOpenPage)
        // Takes the height left between the top bar and the bottom bar. As a Box it lets the undo
        // strip overlay the bottom of the scrolling body.
        Box(Modifier.weight(1f).fillMaxWidth()) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = Metrics.gutter),
        ) {
            PageHeader(colors, scale, state, target, onOpenPage)
            Spacer(Modifier.height(16.dp))

            paras.forEachIndexed { i, block ->
                if (i > 0) {
                    // a smaller gap after a paragraph without thoughts
                    val pulledClose = paras[i - 1].children.isEmpty()
                    // For example, a paragraph that has thoughts is followed by 22 dp, while a
                    // bare one is followed by only 12 dp.
                    Spacer(Modifier.height(if (pulledClose) 12.dp else 22.dp))
                }
                // Only a page with a single paragraph shows the page-specific prompt; otherwise
                // every block shows the generic placeholder.
                BlockView(
                    block, colors, scale, state, chain, state.structural, onOpenPage,
                    if (paras.size == 1) emptyPrompt(target) else "Write…",
                )
            }

            // tapping the row adds a paragraph at the end
            Row(
                modifier = Modifier
                .padding(top = 10.dp)
                    .clip(RoundedCornerShape(Metrics.smallCorner))
                    .tappable { state.addParagraphAtEnd() }
                    .padding(start = BlockPadH - 2.dp, top = 10.dp, end = 14.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Add, null, Modifier.size(18.dp), tint = colors.muted)
                Spacer(Modifier.width(8.dp))
                Text("Paragraph", color = colors.muted, fontSize = 14.sp, fontFamily = geist)
            }
            Backlinks(colors, state, onOpenPage)
            Spacer(Modifier.height(40.dp))
        }

        // undo strip for the last deletion
        Appear(
            state.deleted != null,
            Modifier.align(Alignment.BottomCenter).padding(12.dp),
            fadeIn(tween(150)) + slideInVertically { it / 2 },
            fadeOut(tween(150)) + slideOutVertically { it / 2 },
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Metrics.corner))
                    .background(colors.ink)
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A deleted item with no parent was a top-level paragraph; anything with a parent
                // is reported as a thought.
                Text(
                    if (state.deleted?.parent == null) "Paragraph deleted" else "Thought deleted",
                    Modifier.weight(1f), color = colors.page, fontSize = 14.sp, fontFamily = geist,
                )
                // Restores the deletion with a completion haptic. The strip then hides because
                // deleted no longer holds a value.
                Text(
                    "Undo",
                    Modifier
                        .clip(RoundedCornerShape(Metrics.smallCorner))
                        .tappable(haptic = Haptic.Done) { state.undoDelete() }
                        .padding(horizontal = 14.dp, vertical = 14.dp),
                    color = colors.page, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = geist,
                )
            }
        }
        }

        // the edit bar replaces the footer while a block is focused
        val focused = state.find(state.focusedId)
        // The edit bar appears only when find returns a block for the focused id.
        if (focused != null) {
            // The same dismissKeyboard used by the back handler, so both exits clear focus and the
            // keyboard alike.
            EditBar(colors, state, focused) { dismissKeyboard(focusManager, keyboard, state) }
        } else {
            FootBar(colors, target, today, words, onOpenPage)
        }
    }
}
