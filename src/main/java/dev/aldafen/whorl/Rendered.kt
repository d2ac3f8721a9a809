package dev.aldafen.whorl

import androidx.compose.ui.text.AnnotatedString

// Rendered text; `rawIndex` maps each rendered offset back to its raw offset.
class Rendered(val text: AnnotatedString, val rawIndex: IntArray)
