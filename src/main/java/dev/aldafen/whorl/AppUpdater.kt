/*
 * Checks a remote site for a newer Android release, downloads its APK and opens the system
 * installer. The calls run in order: latest returns a Release, download takes that Release and
 * returns a File, and install takes that File. Both network steps go through fetch on the IO
 * dispatcher. install runs on the caller's thread.
 */
package dev.aldafen.whorl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Updates come from the site: the Android build checks latest.txt, downloads the APK and
 * hands it to the system installer.
 */
class AppUpdater(private val context: Context) {

    /** The newer release, or null when current or when latest.txt names no Android build. */
    suspend fun latest(currentVersion: String): Release? = withContext(Dispatchers.IO) {
        // The manifest gets a 30 s timeout and the APK gets 300 s, each applied separately to
        // connecting and to reading.
        val manifest = fetch("${site()}/latest.txt", 30_000).toString(Charsets.UTF_8)
        val release = SyncLogic.parseLatest(manifest, "android") ?: return@withContext null
        if (SyncLogic.isNewerVersion(release.version, currentVersion)) release else null
    }

    /** The APK, verified against the release's SHA-256 before it's kept. */
    suspend fun download(release: Release): File = withContext(Dispatchers.IO) {
        val apk = fetch("${site()}/${release.file}", 300_000)
        // A hash mismatch throws before anything is written, so an unverified download never
        // reaches the cache.
        if (SyncLogic.sha256Hex(apk) != release.sha256)
            throw IOException("Something arrived damaged. Check again in a moment.")
        val dir = File(context.cacheDir, "updates"); dir.mkdirs()
        // The fixed name means each download overwrites the previous one.
        val file = File(dir, "whorl-android.apk")
        file.writeBytes(apk)
        file
    }

    /** Hands the APK to the system installer. False when the install-from-unknown-sources
     *  permission is missing: the system settings screen opens instead. */
    fun install(apk: File): Boolean {
        // Without this permission, the settings page for this package opens and nothing is
        // installed, so the caller must call install again later.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return false
        }
        // FileProvider throws unless a provider with this authority is declared and its paths
        // cover the cache updates directory. The read grant lets the installer open the resulting
        // content URI.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", apk)
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }

    /** The update site: SITE, unless the whorl.update.site property points elsewhere. */
    private fun site(): String = System.getProperty("whorl.update.site", SITE)

    private fun fetch(url: String, timeoutMs: Int): ByteArray =
        (URI(url).toURL().openConnection() as HttpURLConnection).run {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            instanceFollowRedirects = true
            try {
                // Any status other than 200, checked after redirects are followed, fails, and
                // disconnect runs whether the read succeeds or throws.
                if (responseCode != 200) throw IOException("the site answered $responseCode")
                inputStream.use { it.readBytes() }
            } finally {
                disconnect()
            }
        }

    companion object {
        const val SITE = "https://updates.example/whorl"
    }
}
