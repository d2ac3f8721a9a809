/*
 * A no-argument click handler that passes its fixed folder to onMove.
 */
package dev.aldafen.whorl

private class MoveDialogFolderClick(
    private val onMove: (String) -> Unit,
    private val folder: String,
) : () -> Unit {
    override fun invoke() {
        onMove(folder)
    }
}
