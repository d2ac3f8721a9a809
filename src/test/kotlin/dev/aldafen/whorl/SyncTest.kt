/*
 * Runs sync end to end against the sync_server script, with a temporary data directory. The first
 * sync moves one page each way. A server change to the page being edited is held back, then pulled
 * by a sync with no edited page. When both sides change a page, the server's text keeps the name
 * and the phone's text is saved as a conflict copy that is also uploaded. A wrong token produces
 * the refusal message. otherDevicePut writes through the server's HTTP API the way another client
 * would.
 */
package dev.aldafen.whorl

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vault get() = vaultDir()
    private val serverData = Files.createTempDirectory("whorl-server").toFile()

    /** Another device's write: a PUT over the page whose server hash is [base]. */
    private fun otherDevicePut(server: SyncServer, path: String, text: String, base: String) {
        // The path is encoded with the app's own encodePath, under the vault name Journal that
        // setUpSync leaves in place.
        val put = URI("${server.url}/api/v/Journal/file/${SyncLogic.encodePath(path)}").toURL().openConnection() as HttpURLConnection
        put.requestMethod = "PUT"
        put.doOutput = true
        put.setRequestProperty("Authorization", "Bearer t0ken")
        // X-Base is the hash this writer last saw, and the 200 check requires it to match the
        // server's current copy.
        put.setRequestProperty("X-Base", base)
        put.outputStream.use { it.write(text.toByteArray()) }
        assertEquals(200, put.responseCode)
    }

    @Test fun syncMovesPagesBothWaysKeepsConflictCopiesAndReportsARefusedToken() {
        File(serverData, "Journal/Notes").mkdirs()
        File(serverData, "Journal/Notes/From server.whorl").writeText("# From server\n\nWritten on the laptop\n")
        // The phone page exists before the first sync, so that sync must push it.
        val local = File(vault, "Notes/From phone.whorl").apply { parentFile!!.mkdirs(); writeText("# From phone\n\nWritten on the phone\n") }
        SyncServer("t0ken", serverData).use { server ->
            rule.openSettings()
            rule.setUpSync(server.url, "t0ken")
            rule.tap("Sync now")
            rule.waitShown("Last synced", substring = true)
            // After one sync the phone's page is on the server byte for byte, and the server's
            // page is in the vault.
            assertEquals(local.readText(), File(serverData, "Journal/Notes/From phone.whorl").readText())
            val fromServer = File(vault, "Notes/From server.whorl")
            assertEquals("# From server\n\nWritten on the laptop\n", fromServer.readText())

            // A change to the page being edited waits, and the next sync still brings it.
            otherDevicePut(server, "Notes/From server.whorl", "# From server\n\nChanged on the laptop\n", SyncLogic.sha256Hex(fromServer))
            // A controller outside the UI lets the edited page's path be passed in directly, and
            // runBlocking waits for each sync to end.
            val sync = SyncController(rule.activity, Vault(vault))
            // Naming the open page makes the pull defer, so the file keeps its old text.
            runBlocking { sync.syncNow("Notes/From server.whorl") }
            assertEquals("# From server\n\nWritten on the laptop\n", fromServer.readText())
            // With no page being edited, the deferred change is still listed and is now applied.
            runBlocking { sync.syncNow(null) }
            assertEquals("# From server\n\nChanged on the laptop\n", fromServer.readText())

            // Both sides change the same page: the server's version wins the name, the phone's is kept as a copy.
            otherDevicePut(server, "Notes/From phone.whorl", "# From phone\n\nChanged on the laptop\n", SyncLogic.sha256Hex(local))
            // The local change is made only after the server accepted its put, so both sides now
            // differ from the shared base.
            local.writeText("# From phone\n\nChanged on the phone\n")
            rule.tap("Sync now")
            val copy = { File(vault, "Notes").listFiles()!!.singleOrNull { "conflict" in it.name } }
            // Waits until the conflict copy exists in the vault and has also been uploaded to the
            // server.
            rule.waitUntil(20_000) { copy() != null && File(serverData, "Journal/Notes/${copy()!!.name}").exists() }
            rule.waitShown("Last synced", substring = true)
            assertEquals("# From phone\n\nChanged on the laptop\n", local.readText())
            assertEquals(true, copy()!!.readText().endsWith("Changed on the phone\n"))

            // Replacing the token with a wrong one must produce the server's refusal message.
            rule.setUpSync(server.url, "wrong")
            rule.tap("Sync now")
            rule.waitShown("The server doesn’t recognise this token — check it and sync again.")
        }
    }
}
