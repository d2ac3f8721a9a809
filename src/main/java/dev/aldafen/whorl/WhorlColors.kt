package dev.aldafen.whorl

import androidx.compose.ui.graphics.Color

/**
 * The whorl palette.
 */
data class WhorlColors(
    val dark: Boolean,
    val page: Color,        // pane background, the canvas
    val raised: Color,      // sidebar
    val surface: Color,     // cards, composer, focused control
    val ink: Color,         // primary text, near-white
    val soft: Color,        // body text, thoughts
    val muted: Color,       // captions, dates, tabs, icons
    val line: Color,        // inactive dot ring, dividers
    val wire: Color,        // thought wires
    val near: Color,        // nearest-related: hairline rings, nearest edge
    val speck: Color,       // canvas specks, active tab rule
    val hover: Color,       // hover wash
    val on: Color,          // the solid control: FAB, primary buttons
    val highlight: Color    // new/updated peek glow
)
