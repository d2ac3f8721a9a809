/*
 * Mutable slots for a block's box, text and checkbox coordinates and its text layout, all null
 * until set.
 */
package dev.aldafen.whorl

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

/** Layout facts for one block. */
class BlockCoords {
    var box: LayoutCoordinates? = null
    var text: LayoutCoordinates? = null
    var check: LayoutCoordinates? = null
    var layout: TextLayoutResult? = null
}
