/*
 * Folds or unfolds a folder row by adding its path to, or removing it from, the editor's closed
 * folders; a non-Folder row throws on the cast.
 */
package dev.aldafen.whorl

internal class FolderToggleAction(
    private val row: NoteRow,
    private val state: EditorState,
) : Function0<Unit> {
    override fun invoke() {
        val path = (row as NoteRow.Folder).path
        if (path in state.closedFolders) state.closedFolders -= path else state.closedFolders += path
    }
}
