/*
 * Builds the composable body for one row of a lazy drawer list. The row at the given index is
 * indented by its depth, and drawn as a DrawerItem with a DrawerMenu stacked in
 * the same Box. Folder rows and note rows share one menuState, and a row's menu shows only while
 * that state holds the row's key. The same menuState and askState objects are handed to the click,
 * long-click and menu content objects of every row.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Renders one folder or note row of the drawer list, indented by its depth. */
internal class DrawerSheetItemContent(
    private val items: List<NoteRow>,
    private val colors: WhorlColors,
    private val state: EditorState,
    private val menuState: MutableState<String?>,
    private val onNewNote: (String) -> Unit,
    private val askState: MutableState<Ask?>,
    private val atHome: Boolean,
    private val page: PageRef,
    private val onOpenPage: (PageRef) -> Unit,
    private val onRenameNote: (PageRef) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // Each depth level adds 16 dp of start padding: depth 0 gives none, and depth 2 gives 32
        // dp.
        val indent =
            Modifier.padding(start = (row.depth * 16).dp)
        if (row is NoteRow.Folder) {
            Box(
                modifier = indent,
                contentAlignment = Alignment.TopStart,
            ) {
                // Folder rows are never drawn as selected, their click goes to FolderToggleAction
                // with the editor state, and only folder items set a Haptic.Tick.
                DrawerItem(
                    colors = colors,
                    active = false,
                    onClick = FolderToggleAction(row, state),
                    onLongClick =
                        FolderMenuAction(row, menuState),
                    haptic = Haptic.Tick,
                    content = { FolderRowContent(row, colors)(this) },
                )
                // The menu is open only while menuState equals this folder's key; a null value or
                // another row's key keeps it closed.
                DrawerMenu(
                    colors = colors,
                    expanded = menuState.value ==
                        row.key,
                    onDismiss =
                        CloseMenuAction(menuState),
                    content = {
                        FolderMenuContent(
                            colors,
                            onNewNote,
                            row,
                            menuState,
                            askState,
                        )()
                    },
                )
            }
        } else {
            // Any row that is neither a Folder nor a Note ends here with
            // NoWhenBranchMatchedException.
            if (row !is NoteRow.Note)
                throw NoWhenBranchMatchedException()
            val info = row.info
            // A note is highlighted only when it is the page currently open.
            val isSelected = !atHome && page is PageRef.Note &&
                page.path == info.path
            Box(
                modifier = indent,
                contentAlignment = Alignment.TopStart,
            ) {
                // The same isSelected value is given both to the item and to its label content, so
                // the two always agree on the highlight.
                DrawerItem(
                    colors = colors,
                    active = isSelected,
                    onClick = OpenNoteAction(onOpenPage, info),
                    onLongClick =
                        NoteMenuAction(row, menuState),
                    content = {
                        NoteRowContent(
                            info,
                            isSelected,
                            colors,
                        )(this)
                    },
                )
                // The note menu matches on row.key against the same state that folders use, so
                // storing this key closes any folder or note menu that was open.
                DrawerMenu(
                    colors = colors,
                    expanded = menuState.value ==
                        row.key,
                    onDismiss = CloseNoteMenuAction(menuState),
                    content = {
                        NoteMenuContent(
                            colors,
                            onRenameNote,
                            info,
                            menuState,
                            askState,
                        )()
                    },
                )
            }
        }
    }
}
