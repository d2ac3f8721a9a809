/*
 * Opens the note by handing onOpenPage a PageRef.Note built from the note's path.
 */
package dev.aldafen.whorl

internal class OpenNoteAction(
    private val onOpenPage: (PageRef) -> Unit,
    private val note: NoteInfo,
) : Function0<Unit> {
    override fun invoke() {
        onOpenPage(PageRef.Note(note.path))
    }

}
