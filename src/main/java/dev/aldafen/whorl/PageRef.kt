/*
 * Identifies a page as either a journal date or a note path, compared by value.
 */
package dev.aldafen.whorl

import java.time.LocalDate

// A reference to a page: a journal day or a note.
sealed interface PageRef {
    data class Day(val date: LocalDate) : PageRef
    data class Note(val path: String) : PageRef
}
