package dev.aldafen.whorl

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.Closeable
import java.io.File

/** From the home screen: the drawer, then Settings. */
fun ComposeTestRule.openSettings() {
    onNodeWithContentDescription("Notes and days").performClick()
    onNodeWithText("Settings").performClick()
    waitForIdle()
}

/** Scrolls a Settings control into view and taps it. */
fun ComposeTestRule.tap(text: String) = onNodeWithText(text).performScrollTo().performClick()

fun ComposeTestRule.waitShown(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Types the server address and token into Settings' sync fields (the vault name stays "Journal"). */
fun ComposeTestRule.setUpSync(url: String, token: String) {
    val fields = onAllNodes(hasSetTextAction())
    fields[0].performScrollTo().performTextReplacement(url)
    fields[1].performScrollTo().performTextReplacement(token)
}

/** The sync server stand-in (stubs/sync_server.py) on a free localhost port. */
class SyncServer(token: String, val data: File, vararg options: String) : Closeable {
    private val process = ProcessBuilder("python3", "stubs/sync_server.py", "--token", token, "--data", data.path, *options)
        .redirectErrorStream(true).start()
    val url = "http://localhost:" + process.inputStream.bufferedReader().readLine().removePrefix("listening on ")
    override fun close() = process.destroy()
}
