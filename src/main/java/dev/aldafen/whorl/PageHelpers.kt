/*
 * Page helpers for leaving edit mode, animating content in and out, and choosing the placeholder
 * for an empty page; leaving edit mode clears Compose focus, the soft keyboard and the editor's
 * focused block.
 */
package dev.aldafen.whorl

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

// Leaves editing mode: drops focus, hides the keyboard and clears the focused block.
internal fun dismissKeyboard(focusManager: FocusManager, keyboard: SoftwareKeyboardController?, editor: EditorState) {
    focusManager.clearFocus()
    // The keyboard controller may be null, in which case only focus and the editor state are
    // cleared.
    keyboard?.hide()
    editor.focusedId = null
}

// Shows or hides its content with the given enter and exit transitions.
@Composable
internal fun Appear(
    visible: Boolean,
    modifier: Modifier = Modifier,
    enter: EnterTransition,
    exit: ExitTransition,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(visible = visible, modifier = modifier, enter = enter, exit = exit) { content() }
}

/**
 * A Day page dated journalToday() asks what's on your mind, any other Day says nothing was
 * written, and a Note always gets the same prompt.
 */
internal fun emptyPrompt(page: PageRef): String = when (page) {
    is PageRef.Day -> if (page.date == journalToday()) {
        "What's on your mind?"
    } else {
        "Nothing written this day"
    }
    is PageRef.Note -> "Start writing…"
}
