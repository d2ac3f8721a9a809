/*
 * Shows the screen for whichever route AnimatedContent passes in, and connects each screen's
 * callbacks back to shared state. Every input arrives through the constructor, so the route, home
 * flag, zoom, theme and sync job are mutable states held by the caller. Screens navigate only by
 * writing route.value or by calling openPage, newNote and triggerSync with those same states.
 */
package dev.aldafen.whorl

import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Content of the route currently shown by AnimatedContent. */
internal class RouteContent(
    private val colors: WhorlColors,
    private val state: EditorState,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val vault: Vault,
    private val pageScroll: ScrollState,
    private val prefs: SharedPreferences,
    private val sync: SyncController,
    private val haptics: Haptics,
    private val atHome: MutableState<Boolean>,
    private val route: MutableState<Route>,
    private val zoom: MutableFloatState,
    private val themeMode: MutableState<ThemeMode>,
    private val syncJob: MutableState<Job?>,
) {

    /**
     * AnimatedContent passes its target to shown, which can differ from route.value. An outgoing
     * screen therefore keeps drawing its own route while the transition runs.
     */
    @Composable
    operator fun invoke(animated: AnimatedContentScope, shown: Route) {
        Box(Modifier.fillMaxSize().background(colors.page)) {
            when (shown) {
                // Route.Page covers two screens: the home screen when atHome is true, and the
                // current page otherwise. The flag is read here, so flipping it recomposes without
                // any change of route.
                Route.Page -> if (atHome.value) {
                    // The day shortcut wraps journalToday() in PageRef.Day and goes through the
                    // same openPage call as any other chosen ref.
                    HomeScreen(
                        colors,
                        state,
                        { scope.launch { drawerState.open() } },
                        { route.value = Route.Search },
                        { openPage(state, atHome, scope, route, drawerState, PageRef.Day(journalToday())) },
                        { newNote(vault, state, atHome, scope, route, drawerState) },
                        { ref: PageRef -> openPage(state, atHome, scope, route, drawerState, ref) },
                    )
                } else {
                    // Links inside a page call state.open directly, so they leave route, atHome
                    // and the drawer untouched.
                    PageScreen(
                        colors,
                        zoom.floatValue,
                        state,
                        pageScroll,
                        { scope.launch { drawerState.open() } },
                        { route.value = Route.Search },
                        { ref -> state.open(ref) },
                    )
                }

                // Going back sets Route.Page, which then shows home or the page depending on
                // atHome at that moment.
                Route.Search -> SearchScreen(
                    colors,
                    vault,
                    { route.value = Route.Page },
                    { ref: PageRef -> openPage(state, atHome, scope, route, drawerState, ref) },
                    { newNote(vault, state, atHome, scope, route, drawerState) },
                    { route.value = Route.Stats },
                    { route.value = Route.Settings },
                )

                Route.Stats -> StatsScreen(
                    colors,
                    vault,
                    state,
                    { route.value = Route.Page },
                    { date -> openPage(state, atHome, scope, route, drawerState, PageRef.Day(date)) },
                )

                // The persist handlers are built on every recomposition of this branch and passed
                // to the screen. The manual sync passes true to triggerSync.
                Route.Settings -> SettingsScreen(
                    colors,
                    vault,
                    themeMode.value,
                    zoom.floatValue,
                    ThemePersistHandler(prefs, themeMode),
                    ZoomPersistHandler(prefs, zoom),
                    { route.value = Route.Page },
                    sync.config(),
                    sync.status,
                    sync.syncing,
                    { url, token, vaultName -> sync.saveConfig(SyncConfig(url, token, vaultName)) },
                    { triggerSync(vault, scope, route, syncJob, state, sync, haptics, true) },
                    LockVaultAction(state, atHome, scope, route, drawerState),
                    sync.serverStatus,
                    sync.serverBusy,
                    sync.serverTooOld,
                    { scope.launch { CheckServerTask(sync)() } },
                    { scope.launch { UpdateServerTask(haptics, sync)() } },
                )
            }
        }
    }
}
