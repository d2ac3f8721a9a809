/*
 * Names each haptic cue by its meaning and maps it to an Android `HapticFeedbackConstants` value,
 * which `Haptics` passes to the view.
 */
package dev.aldafen.whorl

import android.view.HapticFeedbackConstants

/** Our haptic vocabulary, by intent rather than by pattern: a call site never needs to know
 *  which physical texture each one buys. */
enum class Haptic(val constant: Int) {
    /**
     * `Flick` is the lighter of the two segment ticks.
     */
    Flick(HapticFeedbackConstants.SEGMENT_FREQUENT_TICK),
    Tick(HapticFeedbackConstants.SEGMENT_TICK),
    Tap(HapticFeedbackConstants.CONTEXT_CLICK),
    On(HapticFeedbackConstants.TOGGLE_ON),
    Off(HapticFeedbackConstants.TOGGLE_OFF),
    Threshold(HapticFeedbackConstants.GESTURE_THRESHOLD_ACTIVATE),
    Done(HapticFeedbackConstants.CONFIRM),
    Wrong(HapticFeedbackConstants.REJECT),
    Heavy(HapticFeedbackConstants.LONG_PRESS),
}
