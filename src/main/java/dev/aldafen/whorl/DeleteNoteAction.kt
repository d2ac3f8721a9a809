/*
 * A callback that takes a note path and passes it to deleteNote after the captured vault, editor
 * state, home flag, haptics and context.
 */
package dev.aldafen.whorl

import android.content.Context
import androidx.compose.runtime.MutableState

/** Deletes the note at the given path from the captured vault. */
internal class DeleteNoteAction(
    private val vault: Vault,
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val haptics: Haptics,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(note: String) = deleteNote(vault, state, atHome, haptics, context, note)
}
