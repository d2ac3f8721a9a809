/*
 * A two-string callback whose first argument is the folder name and whose second is its parent;
 * both go to newFolder after the captured objects.
 */
package dev.aldafen.whorl

import android.content.Context

/** Creates a folder in the captured vault. */
internal class NewFolderHandler(
    private val vault: Vault,
    private val state: EditorState,
    private val haptics: Haptics,
    private val context: Context,
) : (String, String) -> Unit {
    override fun invoke(name: String, parent: String) = newFolder(vault, state, haptics, context, name, parent)
}
