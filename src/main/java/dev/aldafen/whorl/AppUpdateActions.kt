/*
 * Drives the in-app update flow: a check asks the updater for a newer release from a source and
 * stores it, then a download fetches that stored release and hands the file to the installer. Both
 * share one busy flag and one status string, so only one runs at a time, and a download does
 * nothing until a check has filled the available release.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- In-app updates ----------------------------------------------------------

internal fun checkAppUpdate(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, updater: AppUpdater, updateSource: String, haptics: Haptics, available: MutableState<Release?>) {
    // Returns at once while a check or download is in flight; the flag is cleared in finally, so a
    // failure never leaves it stuck.
    if (busy.value) return
    busy.value = true
    status.value = "Checking…"
    scope.launch {
        try {
            val found = updater.latest(updateSource)
            // A null result means nothing newer; an earlier available release is kept as is.
            if (found == null) status.value = "Up to date"
            else {
                available.value = found
                status.value = "${found.version} is out"
            }
            haptics.play(Haptic.Done)
        } catch (e: Exception) {
            status.value = "Couldn’t check for updates"
            // Cancellation still shows the failure text but skips the error haptic.
            if (e !is CancellationException) haptics.play(Haptic.Wrong)
        } finally { busy.value = false }
    }
}

internal fun downloadAppUpdate(scope: CoroutineScope, available: MutableState<Release?>, busy: MutableState<Boolean>, status: MutableState<String>, updater: AppUpdater, haptics: Haptics) {
    val release = available.value ?: return
    if (busy.value) return
    busy.value = true
    status.value = "Downloading…"
    scope.launch {
        try {
            val apk = updater.download(release)
            haptics.play(Haptic.Done)
            // A false install result shows the permission hint; the release stays stored, so
            // Download can be tapped again.
            status.value =
                if (updater.install(apk)) "Opening the installer…"
                else "Allow installs for Whorl in system Settings, then tap Download again"
        } catch (e: Exception) {
            // Only a "damaged" download explains itself; anything else gets the generic message.
            status.value = e.message?.takeIf { it.contains("damaged") } ?: "Couldn’t download the update"
            if (e !is CancellationException) haptics.play(Haptic.Wrong)
        } finally { busy.value = false }
    }
}
