/*
 * A two-string callback whose first argument is the parent folder and whose second is the new
 * folder's name; both go to newFolder after the captured objects.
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
    override fun invoke(parent: String, name: String) = newFolder(vault, state, haptics, context, parent, name)
}
