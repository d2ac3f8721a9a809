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

// Accessors for the update section's state holders.
private fun MutableState<String>.readAppUpdateStatus(): String {
    return value
}

private fun MutableState<String>.setAppUpdateStatus(s: String) {
    value = s
}

private fun MutableState<Boolean>.readAppUpdateBusy(): Boolean {
    return value
}

private fun MutableState<Boolean>.setAppUpdateBusy(busy: Boolean) {
    value = busy
}

private fun MutableState<Release?>.readAvailableRelease(): Release? {
    return value
}

private fun MutableState<Release?>.setAvailableRelease(release: Release?) {
    value = release
}

internal fun checkAppUpdate(scope: CoroutineScope, busy: MutableState<Boolean>, status: MutableState<String>, updater: AppUpdater, updateSource: String, haptics: Haptics, available: MutableState<Release?>) {
    // Returns at once while a check or download is in flight; the flag is cleared in finally, so a
    // failure never leaves it stuck.
    if (busy.readAppUpdateBusy()) return
    busy.setAppUpdateBusy(true)
    status.setAppUpdateStatus("Checking…")
    scope.launch {
        try {
            val found = updater.latest(updateSource)
            // A null result means nothing newer; an earlier available release is kept as is.
            if (found == null) status.setAppUpdateStatus("Up to date")
            else {
                available.setAvailableRelease(found)
                status.setAppUpdateStatus("${found.version} is out")
            }
            haptics.play(Haptic.Done)
        } catch (e: Exception) {
            status.setAppUpdateStatus("Couldn’t check for updates")
            // Cancellation still shows the failure text but skips the error haptic.
            if (e !is CancellationException) haptics.play(Haptic.Wrong)
        } finally { busy.setAppUpdateBusy(false) }
    }
}

internal fun downloadAppUpdate(scope: CoroutineScope, available: MutableState<Release?>, busy: MutableState<Boolean>, status: MutableState<String>, updater: AppUpdater, haptics: Haptics) {
    val release = available.readAvailableRelease() ?: return
    if (busy.readAppUpdateBusy()) return
    busy.setAppUpdateBusy(true)
    status.setAppUpdateStatus("Downloading…")
    scope.launch {
        try {
            val apk = updater.download(release)
            haptics.play(Haptic.Done)
            // A false install result shows the permission hint; the release stays stored, so
            // Download can be tapped again.
            status.setAppUpdateStatus(
                if (updater.install(apk)) "Opening the installer…"
                else "Allow installs for Whorl in system Settings, then tap Download again"
            )
        } catch (e: Exception) {
            // Only a "damaged" download explains itself; anything else gets the generic message.
            status.setAppUpdateStatus(e.message?.takeIf { it.contains("damaged") } ?: "Couldn’t download the update")
            if (e !is CancellationException) haptics.play(Haptic.Wrong)
        } finally { busy.setAppUpdateBusy(false) }
    }
}
