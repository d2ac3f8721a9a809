/*
 * Writes each emitted set of collapsed folder paths into preferences, replacing the set stored
 * under one key.
 */
package dev.aldafen.whorl

import android.content.SharedPreferences
import kotlinx.coroutines.flow.FlowCollector

/** Save the set of folders the user has collapsed to preferences. */
class ClosedFoldersCollector(private val prefs: SharedPreferences) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // apply() saves in the background, so emit returns without waiting for the write to
        // finish.
        prefs.edit().putStringSet("closed_folders", value).apply()
    }
}
