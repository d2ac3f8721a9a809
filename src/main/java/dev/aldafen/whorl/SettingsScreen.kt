/*
 * Builds the settings page as a Compose screen: a fixed top bar over a scrolling column of
 * sections for theme, text size, sync, journal location and an about/update area. Theme, zoom,
 * sync settings and locking belong to the caller, which passes in current values and receives
 * changes through callbacks, so this screen only draws them. The only state kept here drives the
 * update flow: a status line, a busy flag and any release found. A found release switches the
 * bottom button from checking to downloading. A server reachability check is requested once when
 * the screen first appears.
 */
package dev.aldafen.whorl

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Zoom factors paired with their labels; the list order is the index order Segmented reports back,
 * so reordering changes which factor each label applies.
 */
private val Sizes = listOf(
    0.875f to "Small",
    1.0f to "Medium",
    1.125f to "Large",
    1.25f to "Extra",
)

/**
 * The trailing callbacks default to no-ops and the sync result values to neutral defaults, so a
 * caller that does not wire locking or server checks can omit them.
 */
@Composable
fun SettingsScreen(
    colors: WhorlColors,
    vault: Vault,
    themeMode: ThemeMode,
    zoom: Float,
    onThemeMode: (ThemeMode) -> Unit,
    onZoom: (Float) -> Unit,
    onBack: () -> Unit,
    syncConfig: SyncConfig,
    syncStatus: String,
    syncing: Boolean,
    onSyncConfig: (url: String, token: String, vaultName: String) -> Unit,
    onSyncNow: () -> Unit,
    onLockVault: () -> Unit = {},
    /** Last reachability result. */
    serverStatus: String = "Not checked",
    serverBusy: Boolean = false,
    /** Whether the server is too old to update itself. */
    serverTooOld: Boolean = false,
    onCheckServer: () -> Unit = {},
    onUpdateServer: () -> Unit = {},
) {
    // One scroll state is shared: the inner column scrolls with it and the bar reads its offset to
    // know whether content has moved under it.
    val scroll = rememberScrollState()
    val context = LocalContext.current
    // Read once; an unreadable package info leaves the version blank.
    val version = remember {
        // Any exception from the package lookup becomes null here, which the elvis below turns
        // into a blank version.
        runCatching {
            // API 33 added the PackageInfoFlags overload; older releases only accept the int-flag
            // form used in the else branch.
            val info = if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    android.content.pm.PackageManager.PackageInfoFlags.of(0),
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // versionName can itself be null, which also ends up as the empty string; that same
            // string is what the update check later compares against.
            info.versionName
        }.getOrNull() ?: ""
    }

    // Keyed on context so a different context gets its own updater rather than reusing one built
    // for the old one.
    val updater = remember(context) { AppUpdater(context) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also stops a check or download in flight.
    val scope = rememberCoroutineScope()
    val haptics = LocalHaptics.current
    // These three states survive recomposition but start over each time the screen is entered; a
    // non-null release is what flips the update button into download mode.
    val updateStatus = remember { mutableStateOf("") }
    val updateBusy = remember { mutableStateOf(false) }
    val available = remember { mutableStateOf<Release?>(null) }

    // Check the machine on arrival, so the result is there without a tap.
    LaunchedEffect(Unit) {
        // The Unit key means this fires once per entry into composition, not on every
        // recomposition.
        onCheckServer()
    }

    Column(Modifier.fillMaxSize().background(colors.page)) {
        // The bar changes once the content has scrolled.
        ScreenBar(colors, "Settings", onBack, scroll.value > 0)
    // weight(1f) gives this column whatever height the bar leaves, so only the sections scroll
    // while the bar stays put.
    Column(
        Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(scroll)
            .navigationBarsPadding()
            .padding(horizontal = Metrics.gutter),
    ) {
        SettingsSection(colors, "Theme") {
            // The selected index is the enum ordinal and a tap maps its index straight back
            // through entries, so labels and values stay aligned only because both come from
            // entries.
            Segmented(
                colors,
                ThemeMode.entries.map { it.name },
                themeMode.ordinal,
                { onThemeMode(ThemeMode.entries[it]) },
            )
        }

        SettingsSection(colors, "Text size") {
            // Picks the label closest to the current zoom; for example zoom 1.1 gives distances
            // 0.225, 0.1, 0.025 and 0.15, so Large is highlighted. A zoom between presets is shown
            // as its nearest one but is not changed until a segment is tapped.
            val nearest = Sizes.indices.minBy { abs(Sizes[it].first - zoom) }
            Segmented(colors, Sizes.map { it.second }, nearest, { onZoom(Sizes[it].first) })
            Spacer(Modifier.height(12.dp))
            // Sample text at the chosen zoom.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Metrics.corner))
                    .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // Both size and line height scale with zoom, so the Large preset gives 19.125sp
                // text on a 30.375sp line.
                Text(
                    "The light on the way home was worth the walk.",
                    color = colors.ink,
                    fontSize = 17.sp * zoom,
                    fontFamily = geist,
                    lineHeight = 27.sp * zoom,
                )
            }
        }

        SettingsSection(colors, "Sync") {
            // All sync controls and their callbacks are handed through unchanged; this screen adds
            // only the section heading.
            SettingsSyncContent(
                colors = colors,
                onSyncConfig = onSyncConfig,
                syncStatus = syncStatus,
                syncing = syncing,
                onSyncNow = onSyncNow,
                serverStatus = serverStatus,
                serverBusy = serverBusy,
                serverTooOld = serverTooOld,
                syncConfig = syncConfig,
                onUpdateServer = onUpdateServer,
            )
        }

        SettingsSection(colors, "Journal") {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(Metrics.corner))
                    .background(colors.surface)
                    .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                // Shows the full on-disk path of the vault root in monospace so the location can
                // be read or copied by eye.
                Text(vault.root.absolutePath, color = colors.soft, fontSize = 12.sp, fontFamily = geistMono, lineHeight = 18.sp)
            }
            // The Lock button appears only for a sealed vault.
            if (vault.isSealedVault()) {
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(Metrics.corner))
                        .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                        .tappable { onLockVault() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Lock", color = colors.ink, fontSize = 14.sp, fontFamily = geist)
                }
            }
            // The note about encryption follows the same sealed check as the button, so the two
            // always agree.
            Text(
                when {
                    vault.isSealedVault() ->
                        "Pages are encrypted. File and folder names aren’t. A day runs until 4am, so a late night still counts."
                    else ->
                        "Pages are plain text, readable by the desktop app. A day runs until 4am, so a late night still counts."
                },
                color = colors.muted,
                fontSize = 14.sp,
                fontFamily = geist,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
        }

        SettingsSection(colors, "About") {
            Row(verticalAlignment = Alignment.Bottom) {
                Text("Whorl", color = colors.ink, fontSize = 22.sp, fontFamily = geistPixel)
                // When the version lookup failed, only the app name is shown.
                if (version.isNotEmpty()) {
                    Text(
                        "  $version for Android",
                        color = colors.muted,
                        fontSize = 13.sp,
                        fontFamily = geist,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
            }
            Text(
                "A journal and notebook that shows which thought led to which. Tap a paragraph, then Thought, and what it led to hangs beneath it.",
                color = colors.muted,
                fontSize = 14.sp,
                fontFamily = geist,
                lineHeight = 21.sp,
                modifier = Modifier.padding(top = 6.dp),
            )

            // Holds the last message from either update action, so it persists after the button
            // returns to idle.
            if (updateStatus.value.isNotEmpty()) {
                Text(
                    updateStatus.value,
                    color = colors.muted,
                    fontSize = 13.sp,
                    fontFamily = geist,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            Spacer(Modifier.height(10.dp))
            // Copied to a local so the null check smart-casts for the download branch below.
            val release = available.value
            if (release == null) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(Metrics.corner))
                        .border(1.dp, colors.line, RoundedCornerShape(Metrics.corner))
                        // Not tappable while a check or download is running.
                        .then(if (updateBusy.value) Modifier else Modifier.tappable {
                            // checkAppUpdate sets busy, which also makes the modifier above drop
                            // tappable on the next recomposition and blocks repeat taps; a found
                            // release switches the button to Download.
                            checkAppUpdate(scope, updateBusy, updateStatus, updater, version, haptics, available)
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (updateBusy.value) "Checking…" else "Check for updates",
                        color = if (updateBusy.value) colors.muted else colors.ink,
                        fontSize = 14.sp,
                        fontFamily = geist,
                    )
                }
            } else {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .clip(RoundedCornerShape(Metrics.corner))
                        .background(colors.ink)
                        .then(if (updateBusy.value) Modifier else Modifier.tappable {
                            // The installer is handed the file only once it is verified.
                            downloadAppUpdate(scope, available, updateBusy, updateStatus, updater, haptics)
                        }),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (updateBusy.value) "Downloading…" else "Download ${release.version}",
                        color = colors.page,
                        fontSize = 14.sp,
                        fontFamily = geist,
                    )
                }
            }
        }

        // Leaves room below the last section so it does not sit flush against the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
    }
}
