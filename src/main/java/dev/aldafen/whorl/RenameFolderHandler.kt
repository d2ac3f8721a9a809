/*
 * A two-string callback that takes the folder path first and the new name second, and passes
 * them to renameFolder after the vault, state, haptics and context.
 */
package dev.aldafen.whorl

import android.content.Context

/** Renames a folder in the captured vault. */
internal class RenameFolderHandler(
    private val vault: Vault,
    private val state: EditorState,
    private val haptics: Haptics,
    private val context: Context,
) : (String, String) -> Unit {
    override fun invoke(path: String, name: String) = renameFolder(vault, state, haptics, context, path, name)
}
