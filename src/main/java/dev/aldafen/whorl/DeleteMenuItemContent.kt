/*
 * Supplies the body of a context-menu entry labelled "Delete", implemented as a Compose content
 * function object that holds the colors, the note's date and the two shared states.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.LocalDate

/** "Delete" entry of a dated note's context menu. */
internal class DeleteMenuItemContent(
    private val colors: WhorlColors,
    private val date: LocalDate,
    private val menuState: MutableState<String?>,
    private val askState: MutableState<Ask?>,
) {
    /**
     * Each call builds a new action over the same date, menuState and askState, which clears the
     * menu and asks to delete the day.
     */
    @Composable
    operator fun invoke() {
        MenuItem(
            colors,
            "Delete",
            { menuState.value = null; askState.value = Ask.DeleteDay(date) },
        )
    }
}
