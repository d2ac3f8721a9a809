/*
 * Runs the journal app: the activity hosts one Compose tree that owns the vault, the editor state,
 * the sync controller and the navigation drawer, and wires them together. A private preferences
 * store keeps the theme, zoom and collapsed folders. The open page is not kept; each launch starts
 * on today's journal page. Edits go through the editor, which must flush before any sync,
 * navigation or note change so the disk is current. Saves bump a signal that schedules a sync,
 * while stop and start events flush, time the absence and may relock a sealed vault.
 */
package dev.aldafen.whorl

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

@Composable
@Suppress("LongMethod")
fun WhorlApp(activity: ComponentActivity) {
    val context = LocalContext.current
    val view = LocalView.current
    val haptics = remember(view) { Haptics(view) }
    val prefs = remember { context.getSharedPreferences("whorl", Context.MODE_PRIVATE) }
    val themeMode = remember {
        mutableStateOf(
            runCatching {
                // An unknown or stale stored name makes valueOf throw, and runCatching turns that
                // into System.
                ThemeMode.valueOf(prefs.getString("theme_mode", ThemeMode.System.name) ?: ThemeMode.System.name)
            }.getOrDefault(ThemeMode.System)
        )
    }
    // Page zoom, persisted.
    val zoom = remember { mutableFloatStateOf(prefs.getFloat("zoom", 1.0f)) }
    val systemDark = isSystemInDarkTheme()
    // Resolves the effective mode, so System with the device in dark mode gives true, and the
    // explicit modes ignore the device setting.
    val dark = when (themeMode.value) {
        ThemeMode.System -> systemDark
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }
    // Keyed on dark, so the palette is rebuilt only when the effective mode flips, not on every
    // recomposition.
    val colors = remember(dark) { whorlColors(dark) }

    // Edge-to-edge with transparent system bars matching the theme.
    LaunchedEffect(dark) {
        val bar = if (dark) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        activity.enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
    }

    // The vault root is a Journal folder under the external app files directory, or under internal
    // files when getExternalFilesDir returns null.
    val vault = remember { Vault(File(context.getExternalFilesDir(null) ?: context.filesDir, "Journal")) }
    // The open page itself isn't persisted: every launch lands on the
    // journal page for the current date.
    val editor = remember {
        // Today's page is opened before the saved collapsed folders are restored; a missing set in
        // preferences restores nothing.
        EditorState(vault).apply {
            open(PageRef.Day(journalToday()))
            closedFolders += prefs.getStringSet("closed_folders", null) ?: emptySet()
        }
    }
    // Persist the collapsed folders on every change.
    LaunchedEffect(editor) {
        // toSet copies the observed collection so each emission is a separate value, and drop(1)
        // skips the value just loaded from preferences so nothing is written at launch.
        snapshotFlow { editor.closedFolders.toSet() }
            .drop(1)
            .collect(ClosedFoldersCollector(prefs))
    }
    // Chooses between the home screen and the open page; it starts true so launch lands on home.
    val atHome = remember { mutableStateOf(true) }
    val route = remember { mutableStateOf(Route.Page) }
    val drawer = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Haptic feedback whenever the drawer heads to open or closed.
    LaunchedEffect(drawer, haptics) {
        // drop(1) skips the initial Closed value so no tick fires when the screen first appears.
        snapshotFlow { drawer.targetValue }
            .drop(1)
            .collect(DrawerHapticCollector(haptics))
    }
    // syncJob keeps sync passes from overlapping, foreground gates the periodic sync, and a
    // stoppedAt of 0 means no stop has been recorded.
    val sync = remember { SyncController(context, vault) }
    val syncJob = remember { mutableStateOf<Job?>(null) }
    var foreground by remember { mutableStateOf(true) }
    var stoppedAt by remember { mutableLongStateOf(0L) }
    val pageScroll = rememberScrollState()
    // Every newly opened page starts scrolled to the top.
    LaunchedEffect(editor.opened) { pageScroll.scrollTo(0) }
    val autoSync = { triggerSync(vault, scope, route, syncJob, editor, sync, haptics, false) }

    // Sync once on launch.
    LaunchedEffect(Unit) { autoSync() }
    // Sync a few seconds after each save.
    LaunchedEffect(editor.saveSignal) {
        // saveSignal has not yet been bumped on first composition, so this return skips it. Each
        // later bump restarts the effect and cancels the pending delay, so a burst of saves ends
        // in one sync three seconds after the last save.
        if (editor.saveSignal <= 0) return@LaunchedEffect
        delay(3_000)
        autoSync()
    }
    // Background sync every 30 seconds while the app is in the foreground.
    LaunchedEffect(Unit) {
        // Each tick still passes through the guards in triggerSync, so a running pass or the
        // Settings screen skips it.
        while (true) {
            delay(30_000)
            if (foreground) autoSync()
        }
    }
    // Flush on every real background (ON_STOP, not pause). The stamp starts
    // the inactivity clock for the auto-relock.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        editor.flush()
        stoppedAt = System.currentTimeMillis()
        foreground = false
    }
    // Auto-relock: an unlocked sealed vault returning to the foreground after
    // ten minutes or more away locks again.
    LifecycleEventEffect(Lifecycle.Event.ON_START) {
        vault.refreshSeal()
        // stoppedAt above 0 ensures a real stop came first. For example, a stop stamp of 1,000,000
        // and a return at 1,600,000 gives 600,000 ms, exactly ten minutes, so the vault locks.
        if (!vault.locked && stoppedAt > 0L && vault.isSealedVault() &&
            System.currentTimeMillis() - stoppedAt >= 10 * 60 * 1000
        ) editor.lockVault()
        // Cleared so a later start with no stop recorded before it cannot reuse an old stamp.
        stoppedAt = 0L
        editor.sidebarTick++
        foreground = true
        // Every return to the foreground also triggers a sync, after the relock check, so a locked
        // vault is reflected before syncing.
        autoSync()
    }

    // Descendants read the shared Haptics instance through LocalHaptics instead of receiving it as
    // a parameter.
    CompositionLocalProvider(LocalHaptics provides haptics) {
        WhorlTheme(colors) {
            WhorlAppBody(
                vault, colors, editor, dark, drawer, scope, route, haptics, context, atHome,
                pageScroll, prefs, sync, zoom, themeMode, syncJob,
            )()
        }
    }
}

// Returns early while Settings shows an unlocked vault unless forced, and whenever a pass is
// still running; otherwise it flushes, syncs, re-reads the seal, and refreshes or reloads what
// the pass changed.
fun triggerSync(
    vault: Vault,
    scope: CoroutineScope,
    route: MutableState<Route>,
    syncJob: MutableState<Job?>,
    editor: EditorState,
    sync: SyncController,
    haptics: Haptics,
    force: Boolean = false,
) {
    // Don't swap the page out from under Settings — unless `force` is set.
    if (!force && route.value == Route.Settings && !vault.locked) return
    if (syncJob.value?.isActive == true) return
    syncJob.value = scope.launch {
        // Only a page with pending edits is named to the sync pass.
        val wasDirty = editor.focusedId != null || editor.isDirty
        editor.flush()
        val path = if (wasDirty) vaultPathOf(editor.page) else null
        // Captured before the pass so a lock that happens during syncing can be told apart
        // from a vault that was already locked.
        val wasLocked = vault.isLocked()
        val changed = sync.syncNow(path)
        // Only a forced sync reports its outcome as a haptic.
        if (force) haptics.outcome(sync.synced)
        vault.refreshSeal()
        // A vault that locked during the sync drops its decrypted content.
        if (!wasLocked && vault.locked) editor.clearForLock()
        // changed holds the vault paths the pass touched; bumping sidebarTick makes the
        // sidebar re-read them.
        if (changed.isNotEmpty()) {
            editor.sidebarTick++
            // Reload from disk only when clean; unsaved text is never
            // clobbered.
            if (editor.focusedId == null && !editor.isDirty && vaultPathOf(editor.page) in changed)
                editor.reloadFromDisk()
        }
    }
}

// State is updated first so the UI responds at once, and apply writes the preference without
// blocking.
fun persistTheme(prefs: SharedPreferences, themeMode: MutableState<ThemeMode>, mode: ThemeMode) {
    themeMode.value = mode
    prefs.edit().putString("theme_mode", mode.name).apply()
}

fun persistZoom(prefs: SharedPreferences, zoom: MutableFloatState, value: Float) {
    zoom.floatValue = value
    prefs.edit().putFloat("zoom", value).apply()
}

// drawer.close suspends while it animates, so it runs in the composition scope instead of
// blocking the caller.
fun go(scope: CoroutineScope, route: MutableState<Route>, drawerState: DrawerState, r: Route) {
    route.value = r
    scope.launch { drawerState.close() }
}

fun openPage(
    editor: EditorState,
    atHome: MutableState<Boolean>,
    scope: CoroutineScope,
    route: MutableState<Route>,
    drawerState: DrawerState,
    ref: PageRef,
) {
    editor.open(ref)
    atHome.value = false
    go(scope, route, drawerState, Route.Page)
}

// focusTitleField opens the new note with its title ready for typing.
fun newNote(
    vault: Vault,
    editor: EditorState,
    atHome: MutableState<Boolean>,
    scope: CoroutineScope,
    route: MutableState<Route>,
    drawerState: DrawerState,
    folder: String = "",
) {
    val file = vault.newNoteFile(folder)
    editor.open(PageRef.Note(vault.notePath(file)), focusTitleField = true)
    atHome.value = false
    go(scope, route, drawerState, Route.Page)
}

// Runs a folder/note change after flushing the editor. Flushing can move
// the open note, so the change gets a mapper from its old path to the
// current one.
private fun changeNotes(
    editor: EditorState,
    haptics: Haptics,
    context: Context,
    change: ((String) -> String) -> Unit,
) {
    val openPath = (editor.page as? PageRef.Note)?.path
    editor.flush()
    val openPathAfter = (editor.page as? PageRef.Note)?.path
    try {
        change { if (it == openPath && openPathAfter != null) openPathAfter else it }
    } catch (e: VaultProblem) {
        haptics.play(Haptic.Wrong)
        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
    }
    editor.sidebarTick++
    editor.saveSignal++
}

// If the open note is the removed path or lies inside it, fall back to
// today's journal page.
private fun leaveIfGone(editor: EditorState, atHome: MutableState<Boolean>, path: String) {
    // The slash in the prefix test keeps a folder named Work from matching a note in Workshop.
    val open = editor.page as? PageRef.Note ?: return
    if (open.path != path && !open.path.startsWith("$path/")) return
    editor.open(PageRef.Day(journalToday()))
    atHome.value = true
}

// Both the parent and the new folder are expanded so the result is visible in the sidebar.
fun newFolder(vault: Vault, editor: EditorState, haptics: Haptics, context: Context, parent: String, name: String) =
    changeNotes(editor, haptics, context) {
        val created = vault.createFolder(parent, name)
        editor.closedFolders -= parent
        editor.closedFolders -= created
    }

fun renameFolder(vault: Vault, editor: EditorState, haptics: Haptics, context: Context, path: String, newTitle: String) =
    changeNotes(editor, haptics, context) {
        val moved = vault.renameFolder(path, newTitle)
        // The editor is told only when the folder path actually changed, such as when the title
        // maps to the same path.
        if (moved != path) editor.moved(path, moved)
    }

fun deleteFolder(
    vault: Vault,
    editor: EditorState,
    atHome: MutableState<Boolean>,
    haptics: Haptics,
    context: Context,
    path: String,
) = changeNotes(editor, haptics, context) {
    vault.deleteFolder(path)
    // Drops the collapsed state of the deleted folder and every folder nested under it.
    editor.closedFolders.removeAll { it == path || it.startsWith("$path/") }
    leaveIfGone(editor, atHome, path)
}

fun moveNote(editor: EditorState, vault: Vault, haptics: Haptics, context: Context, note: String, destFolder: String) =
    changeNotes(editor, haptics, context) { current ->
        val from = current(note)
        // The note path is passed through the mapper first, because the flush may already have
        // moved the open note.
        editor.moved(from, vault.moveNote(from, destFolder))
        editor.closedFolders -= destFolder // reveal where it landed
    }

fun deleteNote(
    vault: Vault,
    editor: EditorState,
    atHome: MutableState<Boolean>,
    haptics: Haptics,
    context: Context,
    note: String,
) = changeNotes(editor, haptics, context) { current ->
    vault.deleteNote(current(note))
    leaveIfGone(editor, atHome, current(note))
}

fun deleteDay(
    vault: Vault,
    editor: EditorState,
    atHome: MutableState<Boolean>,
    haptics: Haptics,
    context: Context,
    day: LocalDate,
) = changeNotes(editor, haptics, context) {
    vault.deleteDay(day)
    // Jump back to today if the deleted day is the open page.
    val open = editor.page as? PageRef.Day
    if (open?.date == day) {
        editor.open(PageRef.Day(journalToday()))
        atHome.value = true
    }
}

// Open a page with its title ready for editing.
fun renameNote(
    editor: EditorState,
    atHome: MutableState<Boolean>,
    scope: CoroutineScope,
    route: MutableState<Route>,
    drawerState: DrawerState,
    ref: PageRef,
) {
    editor.open(ref, focusTitleField = true)
    atHome.value = false
    go(scope, route, drawerState, Route.Page)
}

// Flushes before the drawer switches to the home view so no edit is lost.
fun goHome(
    editor: EditorState,
    atHome: MutableState<Boolean>,
    scope: CoroutineScope,
    route: MutableState<Route>,
    drawerState: DrawerState,
) {
    editor.flush()
    atHome.value = true
    go(scope, route, drawerState, Route.Page)
}

fun lockVault(
    editor: EditorState,
    atHome: MutableState<Boolean>,
    scope: CoroutineScope,
    route: MutableState<Route>,
    drawerState: DrawerState,
) {
    editor.lockVault()
    atHome.value = true
    go(scope, route, drawerState, Route.Page)
}

// Re-open the current page once the vault is readable again.
fun unlocked(editor: EditorState) {
    // Opening the same page reference again reloads its content now that it can be read.
    editor.open(editor.page)
}
