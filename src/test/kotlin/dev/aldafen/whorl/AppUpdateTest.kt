/*
 * Runs the in-app update check end to end against a local HTTP server that serves whatever bytes
 * the test puts into site, with the app pointed at it through the whorl.update.site system
 * property. A single test walks the whole flow. Releases that are not newer show "Up to date". A
 * newer release whose apk fails its hash is reported as damaged. The intact apk first sends the
 * user to the unknown-sources settings, and once installs are allowed it is handed to the
 * installer as a content URI. stop shuts the server and restores the property after the test.
 */
package dev.aldafen.whorl

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Keyed by request path without its leading slash. It is a concurrent map because the server
     * answers requests on its own thread while the test thread keeps changing the entries.
     */
    private val site = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the system pick a free port, which the test reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val body = site[exchange.requestURI.path.removePrefix("/")]
            // A missing path gets 404 with a length of -1, which HttpServer treats as no body. A
            // present path declares its exact length before the bytes are written.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    /**
     * Read before the test overrides it, so stop can put the earlier value back, or clear the
     * property if there was none.
     */
    private val site0 = System.getProperty("whorl.update.site")

    @After fun stop() {
        server.stop(0)
        if (site0 == null) System.clearProperty("whorl.update.site") else System.setProperty("whorl.update.site", site0)
    }

    @Test fun onlyANewerReleaseIsOfferedAndOnlyAnIntactApkReachesTheInstaller() {
        System.setProperty("whorl.update.site", "http://localhost:${server.address.port}")
        val apk = "the real apk".toByteArray()
        val started = shadowOf(rule.activity.application)

        rule.openSettings()
        rule.onNodeWithText("1.0.0 for Android", substring = true).assertExists()
        // An older release, and then the app's own version, are not offered.
        for (version in listOf("0.9.0", "1.0.0")) {
            // The listed hash is the real apk's, so only the version decides: 0.9.0 is older, and
            // 1.0.0 equals the version shown in settings above.
            site["latest.txt"] = "version $version\nandroid ${SyncLogic.sha256Hex(apk)} whorl-$version.apk\n".toByteArray()
            rule.tap("Check for updates")
            rule.waitShown("Up to date")
            rule.onNodeWithText("$version is out").assertDoesNotExist()
        }

        site["latest.txt"] = "version 9.1.0\nandroid ${SyncLogic.sha256Hex(apk)} whorl-9.1.0.apk\n".toByteArray()
        // The manifest still lists the hash of apk, so these bytes fail the check and the download
        // is reported as damaged.
        site["whorl-9.1.0.apk"] = "tampered".toByteArray()
        rule.tap("Check for updates")
        rule.waitShown("9.1.0 is out")
        rule.tap("Download 9.1.0")
        rule.waitShown("Something arrived damaged. Check again in a moment.")

        site["whorl-9.1.0.apk"] = apk
        rule.tap("Download 9.1.0")
        rule.waitShown("Allow installs for Whorl in system Settings, then tap Download again")
        // Without install permission the app opens the per-app unknown sources screen, and
        // nextStartedActivity takes it from Robolectric's record of started activities.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)

        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(true)
        rule.tap("Download 9.1.0")
        rule.waitShown("Opening the installer…")
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://dev.aldafen.whorl.files/updates/whorl-android.apk", install.data.toString())
        // Reading the URI back through the content resolver shows that the file handed to the
        // installer holds exactly the good bytes.
        assertArrayEquals(apk, rule.activity.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }
}
