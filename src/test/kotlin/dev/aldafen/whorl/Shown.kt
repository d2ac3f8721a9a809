package dev.aldafen.whorl

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isDisplayed
import org.junit.Assert.assertTrue

/** Asserts that some node with [text] is on screen (a closed drawer keeps its own copies). */
fun SemanticsNodeInteractionsProvider.assertShown(text: String, substring: Boolean = false) {
    val nodes = onAllNodesWithText(text, substring)
    assertTrue("\"$text\" not shown", (0 until nodes.fetchSemanticsNodes().size).any { nodes[it].isDisplayed() })
}
