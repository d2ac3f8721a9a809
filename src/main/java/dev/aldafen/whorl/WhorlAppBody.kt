/*
 * Builds the app's top-level screen. While the vault is locked, only the lock screen is composed,
 * and it gets an unlock function. Otherwise a modal navigation drawer wraps route content that
 * cross-fades whenever the route changes. The route, home flag and drawer state are mutable states
 * shared between the drawer content and the route content, so a change made in either one
 * recomposes both. Back first returns to the page route from any other route, and it also closes
 * an open drawer.
 */
package dev.aldafen.whorl

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class WhorlAppBody(
    private val vault: Vault,
    private val colors: WhorlColors,
    private val state: EditorState,
    private val dark: Boolean,
    private val drawerState: DrawerState,
    private val scope: CoroutineScope,
    private val routeState: MutableState<Route>,
    private val haptics: Haptics,
    private val context: Context,
    private val atHome: MutableState<Boolean>,
    private val pageScroll: ScrollState,
    private val prefs: SharedPreferences,
    private val sync: SyncController,
    private val zoom: MutableFloatState,
    private val themeMode: MutableState<ThemeMode>,
    private val syncJob: MutableState<Job?>,
) {
    @Composable
    operator fun invoke() {
        // Any route other than Page treats back as a return to Page. This handler is also
        // registered while the lock screen shows, because it sits outside the locked check.
        BackHandler(enabled = routeState.value != Route.Page) { routeState.value = Route.Page }
        // The locked branch composes neither the drawer nor the route content, so their state is
        // not in the composition until the vault unlocks.
        if (vault.locked) {
            // Keyed on state, so the same unlock function is reused across recompositions and
            // rebuilt only when the editor state object changes.
            val unlock = remember(state) { UnlockedAction(state) }
            LockScreen(colors, vault, unlock)
        } else {
            // The scrim is black at 60% alpha on a dark theme and 32% on a light one, so the page
            // behind an open drawer is dimmed more in dark mode.
            val scrim = Color.Black.copy(alpha = if (dark) 0.60f else 0.32f)
            ModalNavigationDrawer(
                drawerState = drawerState,
                // Drawer gestures only while the page route is shown.
                gesturesEnabled = routeState.value == Route.Page,
                scrimColor = scrim,
                drawerContent = {
                    DrawerSheetContent(
                        colors,
                        state,
                        scope,
                        drawerState,
                        vault,
                        haptics,
                        context,
                        atHome,
                        routeState,
                    )
                },
            ) {
                // A route change fades the new content in over 180 ms while the old content fades
                // out over 120 ms. Both animations run together.
                AnimatedContent(
                    targetState = routeState.value,
                    modifier = Modifier.fillMaxSize().background(colors.page),
                    transitionSpec = {
                        fadeIn(tween(180)) togetherWith fadeOut(tween(120))
                    },
                    label = "route",
                ) { current ->
                    RouteContent(
                        colors,
                        state,
                        scope,
                        drawerState,
                        vault,
                        pageScroll,
                        prefs,
                        sync,
                        haptics,
                        atHome,
                        routeState,
                        zoom,
                        themeMode,
                        syncJob,
                    )(this, current)
                }
            }

            // While the drawer is open, back closes the drawer.
            val drawerOpen = drawerState.isOpen
            // This handler is registered after the route handler, so while the drawer is open it
            // takes back presses ahead of the route handler.
            BackHandler(enabled = drawerOpen) {
                // close() suspends while the drawer animates, so it must run in a coroutine rather
                // than in the callback itself.
                scope.launch { drawerState.close() }
            }
        }
    }
}
