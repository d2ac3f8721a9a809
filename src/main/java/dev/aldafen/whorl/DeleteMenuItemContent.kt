/*
 * Supplies the body of a context-menu entry labelled "Delete", implemented as a Compose content
 * function object that holds the colors, the note's date and the two shared states.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** "Delete" entry of a dated note's context menu. */
private class DeleteMenuItemContent(
    private val colors: WhorlColors,
    private val date: LocalDate,
    private val menuState: MutableState<String?>,
    private val askState: MutableState<Ask?>,
) : Function2<Composer, Int, Unit> {
    /**
     * The composer and changed arguments go unused; each call builds a new DeleteNoteAction over
     * the same date, menuState and askState.
     */
    override fun invoke(composer: Composer, changed: Int) {
        MenuItem(
            colors,
            "Delete",
            DeleteNoteAction(date, menuState, askState),
        )
    }
}
