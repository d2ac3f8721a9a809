package dev.aldafen.whorl

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.onAllNodesWithText

/** The node with [text] that is on screen (a closed drawer keeps its own copies of some texts). */
fun SemanticsNodeInteractionsProvider.shown(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    val nodes = onAllNodesWithText(text, substring)
    return (0 until nodes.fetchSemanticsNodes().size).map { nodes[it] }.firstOrNull { it.isDisplayed() }
        ?: throw AssertionError("\"$text\" not shown")
}

fun SemanticsNodeInteractionsProvider.assertShown(text: String, substring: Boolean = false) {
    shown(text, substring)
}
