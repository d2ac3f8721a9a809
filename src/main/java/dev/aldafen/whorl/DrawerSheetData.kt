/*
 * Builds DrawerData from the vault by querying notes, then folders, then days in argument order,
 * and reads one day file for each listed date.
 */
package dev.aldafen.whorl

internal suspend fun drawerSheetData(state: EditorState): DrawerData =
    DrawerData(
        state.vault.notes(),
        state.vault.folders(),
        // Each day paired with the first content line of its file
        state.vault.days().map { date ->
            date to firstContentLine(
                state.vault,
                state.vault.dayFile(
                    date,
                ),
            )
        },
    )
