/*
 * A callback that takes a folder path and passes it to deleteFolder after the captured vault,
 * editor state, home flag, haptics and context.
 */
package dev.aldafen.whorl

import android.content.Context
import androidx.compose.runtime.MutableState

/** Deletes a folder from the captured vault. */
internal class DeleteFolderHandler(
    private val vault: Vault,
    private val state: EditorState,
    private val atHome: MutableState<Boolean>,
    private val haptics: Haptics,
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(path: String) = deleteFolder(vault, state, atHome, haptics, context, path)
}
