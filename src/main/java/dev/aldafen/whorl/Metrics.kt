/*
 * Keeps fixed sizes in one object, so every layout draws its spacing, heights and corners from the
 * same values.
 */
package dev.aldafen.whorl

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Shared spacing, bar and row heights, and corner radii. */
object Metrics {
    val gutter: Dp = 20.dp
    val barHeight: Dp = 56.dp
    val rowHeight: Dp = 44.dp
    val corner: Dp = 10.dp
    val smallCorner: Dp = 8.dp
}
