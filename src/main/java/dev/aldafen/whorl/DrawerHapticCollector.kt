/*
 * Plays the threshold haptic for every drawer state that is emitted. The value is never read, so
 * every state gets the same feedback.
 */
package dev.aldafen.whorl

import androidx.compose.material3.DrawerValue
import kotlinx.coroutines.flow.FlowCollector

/** Play the threshold haptic whenever the drawer reports a new state. */
class DrawerHapticCollector(private val haptics: Haptics) : FlowCollector<DrawerValue> {
    override suspend fun emit(value: DrawerValue) {
        haptics.playIfQuiet(Haptic.Threshold)
    }
}
