/*
 * A two-string callback that takes a note path and a destination folder; unlike the other actions,
 * it passes the editor state before the vault, as moveNote's call order requires.
 */
package dev.aldafen.whorl

import android.content.Context

/** Moves a note into another folder of the captured vault. */
internal class MoveNoteHandler(
    private val state: EditorState,
    private val vault: Vault,
    private val haptics: Haptics,
    private val context: Context,
) : (String, String) -> Unit {
    override fun invoke(note: String, toFolder: String) = moveNote(state, vault, haptics, context, note, toFolder)
}
