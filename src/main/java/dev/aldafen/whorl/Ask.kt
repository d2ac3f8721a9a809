/*
 * Each case names one dialog and carries the path, title or date it acts on; because Ask is
 * sealed, a when over it must handle every case.
 */
package dev.aldafen.whorl

import java.time.LocalDate

/** A pending on-screen request for a prompt shown as a dialog. */
internal sealed interface Ask {
    data class NewFolder(val parent: String) : Ask
    data class RenameFolder(val path: String) : Ask
    data class DeleteFolder(val path: String) : Ask
    data class DeleteNote(val path: String, val title: String) : Ask
    data class MoveNote(val path: String) : Ask
    data class DeleteDay(val date: LocalDate) : Ask
}
