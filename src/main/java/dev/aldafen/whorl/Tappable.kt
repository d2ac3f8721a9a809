/*
 * Supplies a haptic player through the composition and two click helpers that fetch it during
 * composition, then play a haptic before running the caller's click handler. Callers get the buzz
 * without touching the player directly.
 */
package dev.aldafen.whorl

import androidx.compose.foundation.clickable
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

/**
 * Static local with a Haptics(null) default, so composables outside any provider still receive a
 * player rather than failing.
 */
val LocalHaptics = staticCompositionLocalOf { Haptics(null) }

/**
 * `Modifier.clickable` with a haptic. The click handler is `onClick()`
 * wrapped to play [haptic] first; pass `haptic = null` for rows that
 * should stay silent.
 */
@Composable
fun Modifier.tappable(
    enabled: Boolean = true,
    role: Role? = null,
    haptic: Haptic? = Haptic.Tap,
    onClick: () -> Unit,
): Modifier {
    // Read during composition because CompositionLocal.current cannot be read inside the
    // non-composable click lambda.
    val haptics = LocalHaptics.current
    return clickable(enabled = enabled, role = role) {
        if (haptic != null) haptics.play(haptic)
        onClick()
    }
}

/** [IconButton] with the [Haptic.Tap] click buzz wired in. */
@Composable
fun TapIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    haptic: Haptic? = Haptic.Tap,
    content: @Composable () -> Unit,
) {
    val haptics = LocalHaptics.current
    IconButton(
        onClick = { haptics.play(haptic); onClick() },
        modifier = modifier,
        enabled = enabled,
        content = content,
    )
}
