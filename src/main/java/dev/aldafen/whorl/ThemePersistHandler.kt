/*
 * Binds SharedPreferences and theme state to persistTheme, giving a one-argument theme callback.
 */
package dev.aldafen.whorl

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** Forwards to [persistTheme]. */
internal class ThemePersistHandler(
    private val prefs: SharedPreferences,
    private val themeMode: MutableState<ThemeMode>,
) : (ThemeMode) -> Unit {
    /**
     * Prefs and state are fixed at construction; only the mode varies per call.
     */
    override fun invoke(newMode: ThemeMode) {
        persistTheme(prefs, themeMode, newMode)
    }
}
