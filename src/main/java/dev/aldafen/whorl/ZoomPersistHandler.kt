/*
 * Binds SharedPreferences and zoom state to persistZoom, giving a one-argument zoom callback.
 */
package dev.aldafen.whorl

import android.content.SharedPreferences
import androidx.compose.runtime.MutableFloatState

/** Forwards to [persistZoom]. */
internal class ZoomPersistHandler(
    private val prefs: SharedPreferences,
    private val zoom: MutableFloatState,
) : (Float) -> Unit {
    /**
     * Prefs and state are fixed at construction; only the zoom value varies per call.
     */
    override fun invoke(newZoom: Float) {
        persistZoom(prefs, zoom, newZoom)
    }
}
