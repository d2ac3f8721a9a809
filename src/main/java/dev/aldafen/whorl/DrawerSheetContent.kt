/*
 * Builds the drawer sheet by giving DrawerSheet one lambda per user action, each closing over the
 * state objects passed in. Navigation actions get the scope, route and drawer state, while page
 * and folder edits get the vault, haptics and context instead.
 */
package dev.aldafen.whorl

import android.content.Context
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * The navigation-drawer sheet body: composes the shared [DrawerSheet] with its navigation,
 * page and folder handlers bound to the surrounding app state.
 */
@Composable
internal fun DrawerSheetContent(
    colors: WhorlColors,
    state: EditorState,
    scope: CoroutineScope,
    drawerState: DrawerState,
    vault: Vault,
    haptics: Haptics,
    context: Context,
    atHome: MutableState<Boolean>,
    route: MutableState<Route>,
) {
    // Arguments are positional, so their order must match DrawerSheet's parameters. atHome is read
    // as a plain value here, but the lambdas get the MutableState itself. moveNote takes state
    // before vault, unlike its neighbours.
    DrawerSheet(
        colors,
        state,
        atHome.value,
        { goHome(state, atHome, scope, route, drawerState) },
        { go(scope, route, drawerState, Route.Search) },
        { ref -> openPage(state, atHome, scope, route, drawerState, ref) },
        { ref -> renameNote(state, atHome, scope, route, drawerState, ref) },
        { folder -> newNote(vault, state, atHome, scope, route, drawerState, folder) },
        { parent, name -> newFolder(vault, state, haptics, context, parent, name) },
        { folder, name -> renameFolder(vault, state, haptics, context, folder, name) },
        { folder -> deleteFolder(vault, state, atHome, haptics, context, folder) },
        { note, folder -> moveNote(state, vault, haptics, context, note, folder) },
        { note -> deleteNote(vault, state, atHome, haptics, context, note) },
        { day -> deleteDay(vault, state, atHome, haptics, context, day) },
        { go(scope, route, drawerState, Route.Stats) },
        { go(scope, route, drawerState, Route.Settings) },
        { lockVault(state, atHome, scope, route, drawerState) },
    )
}
