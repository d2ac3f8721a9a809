/*
 * Plays `Haptic` cues through an optional view and records when each one played, so that
 * `playIfQuiet` can hold back a cue that comes too soon after another.
 */
package dev.aldafen.whorl

import android.os.SystemClock
import android.view.View
import androidx.core.view.ViewCompat

/** Plays [Haptic] cues through a view, when there is one. */
class Haptics(private val view: View?) {
    /** When the last cue played, in uptime milliseconds. */
    private var last = 0L

    fun play(haptic: Haptic?) {
        // A null cue is a silent tap: nothing plays and nothing is recorded.
        if (haptic == null) return
        // The time is recorded even when `view` is null, so quiet periods still count from the
        // last request.
        last = SystemClock.uptimeMillis()
        view?.let { ViewCompat.performHapticFeedback(it, haptic.constant) }
    }

    /** Play only if no cue has played in the last 400 ms. */
    fun playIfQuiet(haptic: Haptic) {
        // For example, a cue 300 ms after the last one is skipped, and one 401 ms after it plays.
        if (SystemClock.uptimeMillis() - last > 400L) play(haptic)
    }

    fun toggle(on: Boolean) = play(if (on) Haptic.On else Haptic.Off)

    fun outcome(good: Boolean) = play(if (good) Haptic.Done else Haptic.Wrong)
}
