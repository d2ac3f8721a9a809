package dev.aldafen.whorl

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Android sync client: pulls the selected vault's changes from the server,
 * resolves conflicts into copies, and pushes local changes back. Base state is
 * keyed to the vault name.
 */
class SyncController(private val context: Context, val vault: Vault) {
    private val prefs = context.getSharedPreferences("whorl_sync", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    var status by mutableStateOf(prefs.getString("last_status", null) ?: "Not set up")
        private set
    var syncing by mutableStateOf(false)
        private set

    /** Status line for server checks and updates. */
    var serverStatus by mutableStateOf("Not checked")
        private set
    var serverBusy by mutableStateOf(false)
        private set
    /** True when the server turned out to have no version endpoints. */
    var serverTooOld by mutableStateOf(false)
        private set

    fun config(): SyncConfig {
        val url = prefs.getString("server_url", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        val vaultName = prefs.getString("vault_name", "Journal") ?: "Journal"
        return SyncConfig(url, token, vaultName)
    }

    fun saveConfig(config: SyncConfig) {
        val name = config.vaultName.trim().ifEmpty { "Journal" }
        val previousUrl = prefs.getString("server_url", "").orEmpty()
        val editor = prefs.edit()
            .putString("server_url", config.url.trim())
            .putString("token", config.token.trim())
            .putString("vault_name", name)
        if (previousUrl.trim().trimEnd('/') != config.url.trim().trimEnd('/')) {
            // Sync state belongs to one server; drop it when the server changes.
            editor.remove(name).remove("base_$name").remove("etag_$name")
        }
        editor.apply()
    }

    @Volatile
    var synced: Boolean = false
        private set

    private fun saveStatus(message: String) {
        status = message
        prefs.edit().putString("last_status", message).apply()
    }

    private suspend fun askServer(work: (SyncConfig) -> String) {
        if (serverBusy) return
        val config = usableConfig() ?: return
        serverBusy = true
        serverStatus = "Checking…"
        val result = try {
            withContext(Dispatchers.IO) { work(config) }.also { serverTooOld = false }
        } catch (e: ServerTooOld) {
            serverTooOld = true
            "Too old to update itself — update it on its host once"
        } catch (e: SyncFailure) {
            e.message ?: "The server couldn’t finish that. Try again in a moment."
        } catch (e: IOException) {
            "Couldn’t reach the server."
        } catch (e: Exception) {
            "The server couldn’t finish that. Try again in a moment."
        } finally {
            serverBusy = false
        }
        serverStatus = result
    }

    suspend fun checkServer() = askServer { config ->
        val info = fetchServerInfo(config)
        when {
            info.updating -> updatingTo(info.latest)
            info.error != null -> info.error
            else -> "Version ${info.version}"
        }
    }

    /** Checks for an update and, if there is one, applies it and waits out the
     *  restart. Returns true when the server is up to date or came back on a
     *  different version. */
    suspend fun updateServer(): Boolean {
        var updated = false
        askServer { config ->
            runServerUpdate(config) { updated = true }
        }
        return updated
    }

    private fun runServerUpdate(config: SyncConfig, onGood: () -> Unit): String {
        val (code, body) = request(config, "POST", serverUrl(config, "update"))
        val reply = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
        return when (code) {
            200 -> {
                // Already up to date.
                onGood()
                reply?.text("version")?.let { "Version $it · newest" } ?: "Up to date"
            }
            404 -> throw ServerTooOld()
            502 -> throw SyncFailure(
                reply?.text("error") ?: "The server couldn’t check for an update. Try again in a moment."
            )
            202 -> {
                val old = reply?.text("version")
                serverStatus = updatingTo(reply?.text("latest"))
                // Poll until the server answers on a different version.
                repeat(100) {
                    Thread.sleep(3000)
                    val info = runCatching { fetchServerInfo(config) }.getOrNull() ?: return@repeat
                    when {
                        info.version != old -> {
                            onGood()
                            return "Updated to ${info.version}"
                        }
                        !info.updating ->
                            // Still on the old version and no longer updating.
                            return info.error
                                ?: "The server stopped updating without a new version"
                        else -> serverStatus = updatingTo(info.latest)
                    }
                }
                "Still updating — give it a minute, then check again"
            }
            else -> throw failure(code)
        }
    }

    /** Thrown when the server answers 404 for its version endpoints. */
    private class ServerTooOld : Exception()

    private fun fetchServerInfo(config: SyncConfig): ServerInfo {
        val (code, body) = request(config, "GET", serverUrl(config, "server"))
        when (code) {
            200 -> {
                val info = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrNull()
                val version = info?.text("version")
                // A 200 without a version or an `updating` field can't be read.
                if (info == null || version == null || !info.has("updating")) {
                    throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
                }
                return ServerInfo(
                    version,
                    info.optBoolean("updating"),
                    info.text("latest"),
                    info.text("error"),
                )
            }
            404 -> throw ServerTooOld()
            else -> throw failure(code)
        }
    }

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).ifEmpty { null }

    private fun updatingTo(latest: String?) =
        latest?.let { "Updating to $it" } ?: "Updating…"

    private fun serverUrl(config: SyncConfig, endpoint: String) =
        "${config.url.trimEnd('/')}/api/$endpoint"

    /** This device's name for conflict copies: manufacturer and model, or "Android". */
    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL).mapNotNull { it?.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .ifEmpty { "Android" }

    /** Runs one sync at a time. Returns the vault-relative paths that changed
     *  on disk (for the editor's reload). */
    suspend fun syncNow(editedPath: String?): Set<String> = withContext(Dispatchers.IO) {
        mutex.withLock { runSync(editedPath) }
    }

    private fun runSync(editedPath: String?): Set<String> {
        synced = false
        val config = config()
        if (config.url.isBlank() || config.token.isBlank()) {
            saveStatus("Not set up")
            return emptySet()
        }
        if (!SyncLogic.isValidVaultName(config.vaultName)) {
            saveStatus("Vault names can hold letters, numbers, spaces, - and _.")
            return emptySet()
        }
        if (!SyncLogic.cleartextAllowed(config.url)) {
            saveStatus("Use https here — http is only for a server on this device.")
            return emptySet()
        }

        val changed = mutableSetOf<String>()
        syncing = true
        serverTakesFolders = null
        saveStatus("Syncing…")
        try {
            // Bounded: a server publishing faster than we reconcile must not pin
            // the button forever.
            var rounds = 0
            var roundAfter = false
            while (rounds < MAX_ROUNDS && run { rounds += 1; roundAfter = syncRound(config, editedPath, changed); roundAfter }) {
            }
            saveStatus(
                if (roundAfter) "The server changed while syncing — sync again in a moment."
                else "Last synced ${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))}",
            )
            if (!roundAfter) {
                synced = true
            }
        } catch (e: SyncFailure) {
            saveStatus(
                e.message
                    ?: "Sync didn’t finish. Try again in a moment.",
            )
        } catch (e: IOException) {
            saveStatus("Offline")
        } catch (e: Exception) {
            saveStatus("Sync didn’t finish. Try again in a moment.")
        } finally {
            syncing = false
        }
        return changed
    }

    /** One reconcile: pull, walk, push. Returns true when another round is needed. */
    private fun syncRound(config: SyncConfig, editedPath: String?, changed: MutableSet<String>): Boolean {
        // The settings can change mid-sync; a round must never mix one vault's
        // server state with another vault's base.
        if (config() != config) throw SyncFailure("The sync settings changed mid-sync — sync again.")
        val vaultName = config.vaultName
        val startRev = rev(vaultName)
        val base = base(vaultName)
        val result = getChanges(config, startRev)
        if (result.rev < startRev) {
            // The server went back in revisions: start over from scratch.
            saveState(config, 0, emptyMap())
            return true
        }
        var deferred = false

        // Decide per listed file; downloads happen in one batch afterwards.
        val pulls = mutableListOf<Triple<String, String?, PullAction>>() // path, serverSha (null = deletion), action
        for (change in result.files) {
            val relative = change.path
            if (!SyncLogic.isSafeRelativePath(relative) || !SyncLogic.isSyncPath(relative)) continue
            val localSha = File(vault.root, relative).takeIf { it.isFile }?.let { hashOrNull(it) }
            when (val action = SyncLogic.pullDecision(
                base[relative], localSha, change.hash, relative == editedPath,
            )) {
                PullAction.AlreadyEqual -> setBase(base, relative, change.hash)
                PullAction.Defer -> deferred = true
                else -> pulls.add(Triple(relative, change.hash, action))
            }
            saveState(config, startRev, base)
        }
        val downloaded = batchDownload(
            config,
            pulls.filter { it.second != null }.map { it.first },
            pulls.associate { it.first to it.second },
        )
        for ((relative, serverSha, action) in pulls) {
            val file = File(vault.root, relative)
            when (action) {
                PullAction.ApplyServer -> {
                    applyBytes(file, serverSha, downloaded[relative])
                    setBase(base, relative, serverSha)
                    changed.add(relative)
                }
                PullAction.Conflict -> {
                    val previous = file.takeIf { it.isFile }?.readBytesOrNull()
                    if (previous != null) writeConflictCopy(relative, previous)?.let(changed::add)
                    applyBytes(file, serverSha, downloaded[relative])
                    setBase(base, relative, serverSha)
                    changed.add(relative)
                }
                // Keep the local page as it is and save the server's version as
                // a conflict copy.
                PullAction.ProtectedConflict -> {
                    val serverBytes = if (serverSha == null) null else downloaded[relative]
                    if (serverBytes != null) writeConflictCopy(relative, serverBytes)?.let(changed::add)
                    setBase(base, relative, serverSha)
                }
                else -> Unit
            }
            saveState(config, startRev, base)
        }
        // A deferred (mid-edit) file keeps the cursor from moving past its change.
        val reported = SyncLogic.revAfterPull(startRev, result.rev, deferred)
        saveState(config, reported, base)
        // The ETag is kept only once every change it covers is pulled, so a deferred page or a
        // failed download is asked for again rather than answered 304.
        if (reported == result.rev) prefs.edit().putString("etag_$vaultName", result.etag).apply()

        // Empty folders, written before the walk so an empty folder is a push
        // candidate this very round rather than the next one.
        SyncLogic.writeFolderMarkers(vault.root)

        val live = SyncLogic.localHashes(vault.root)
        val pushes = mutableListOf<Triple<String, String?, ByteArray?>>() // path, base, body; null = delete
        for (relative in (base.keys + live.keys).sorted()) {
            when (SyncLogic.pushDecision(base[relative], live[relative])) {
                PushAction.None -> Unit
                PushAction.Delete -> pushes.add(Triple(relative, base[relative], null))
                PushAction.Put -> {
                    val bytes = runCatching { File(vault.root, relative).readBytes() }.getOrNull()
                        ?: continue // vanished since the walk: next round's business
                    pushes.add(Triple(relative, base[relative], bytes))
                }
            }
        }
        // Folder markers only go to servers that accept them.
        if (pushes.any { SyncLogic.isFolderMarker(it.first) } && !serverTakesFolders(config)) {
            pushes.removeAll { SyncLogic.isFolderMarker(it.first) }
        }
        var moved = false
        var conflicted = false
        for ((push, accepted) in pushes.zip(batchUpload(config, pushes))) {
            val (relative, _, body) = push
            if (!accepted) {
                conflicted = true
                continue
            }
            if (body != null) {
                base[relative] = SyncLogic.sha256Hex(body)
            } else {
                base.remove(relative)
            }
            saveState(config, reported, base)
            moved = true
        }
        saveState(config, reported, base)
        return SyncLogic.anotherRound(moved, conflicted)
    }

    // --- State ---

    private fun rev(name: String) = prefs.getLong(name, 0)

    /** Whether the server accepts folder markers, asked once per sync; any
     *  failure counts as no. */
    private var serverTakesFolders: Boolean? = null

    private fun serverTakesFolders(config: SyncConfig): Boolean {
        serverTakesFolders?.let { return it }
        val answer = runCatching {
            val (code, body) = request(config, "GET", serverUrl(config, "server"))
            code == 200 && JSONObject(body.toString(Charsets.UTF_8)).optBoolean("folders", false)
        }.getOrDefault(false)
        serverTakesFolders = answer
        return answer
    }

    private fun setBase(base: MutableMap<String, String>, path: String, hash: String?) {
        if (hash == null) {
            base.remove(path)
            return
        }
        base[path] = hash
    }

    private fun base(name: String): MutableMap<String, String> =
        SyncLogic.decodeBase(prefs.getString("base_$name", null)).toMutableMap()

    private fun saveState(config: SyncConfig, rev: Long, base: Map<String, String>) {
        val current = prefs.getString("server_url", "").orEmpty()
        if (current.trim().trimEnd('/') != config.url.trim().trimEnd('/')) return
        prefs.edit()
            .putLong(config.vaultName, rev)
            .putString("base_${config.vaultName}", SyncLogic.encodeBase(base))
            .apply()
    }

    // --- Pulling changes ---

    private data class Changes(val rev: Long, val files: List<ServerChange>, val etag: String = "")

    /**
     * Fetches the changes since a revision. The stored ETag lets the server
     * answer 304 when nothing moved.
     */
    private fun getChanges(config: SyncConfig, since: Long): Changes {
        val savedEtag = prefs.getString("etag_${config.vaultName}", "").orEmpty()
        val url = "${config.url.trimEnd('/')}/api/v/${SyncLogic.encodeSegment(config.vaultName)}/changes?since=$since"
        val (code, body, headers) = request(
            config,
            "GET",
            url,
            extra = if (savedEtag.isEmpty()) emptyMap() else mapOf("If-None-Match" to savedEtag),
        )
        if (code == 304) return Changes(since, emptyList(), headers["etag"] ?: savedEtag)
        if (code != 200) throw failure(code)

        val response = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrElse {
            throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
        }
        val files = mutableListOf<ServerChange>()
        val array = response.optJSONArray("files")
        if (array != null) {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val path = item.optString("path", "")
                val sha = if (item.isNull("hash")) null else item.optString("hash").ifEmpty { null }
                if (path.isNotEmpty()) files.add(ServerChange(path, sha))
            }
        }
        return Changes(response.optLong("", since), files, headers["etag"] ?: savedEtag)
    }

    // --- Moving bytes ---

    private fun filesUrl(config: SyncConfig) =
        "${config.url.trimEnd('/')}/api/v/${SyncLogic.encodeSegment(config.vaultName)}/files"

    /** Reads a batch of pages from the server in one round trip. A 404 means the
     *  server has no batch route, so the rest are fetched one by one; an empty
     *  answer fetches the first remaining path alone. */
    private fun batchDownload(
        config: SyncConfig,
        paths: List<String>,
        expected: Map<String, String?>,
    ): Map<String, ByteArray?> {
        val found = mutableMapOf<String, ByteArray?>()
        var remaining = paths
        while (remaining.isNotEmpty()) {
            val body = JSONObject().put("paths", JSONArray(remaining)).toString().toByteArray(Charsets.UTF_8)
            val (code, reply) = request(
                config, "POST", filesUrl(config), body,
                mapOf("Content-Type" to "application/json"),
            )
            if (code == 404) break // no batch route: single fetches from here on
            if (code != 200) throw failure(code)
            val response = runCatching { JSONObject(reply.toString(Charsets.UTF_8)) }.getOrElse {
                throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            }
            val files = response.optJSONArray("files")
                ?: throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            if (files.length() == 0) {
                // Nothing fitted in the answer: fetch the head member alone.
                val first = remaining.first()
                found[first] = download(config, first, expected[first])
                remaining = remaining.drop(1)
                continue
            }
            if (files.length() > remaining.size) throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            for (index in 0 until files.length()) {
                val item = files.optJSONObject(index)
                    ?: throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
                val path = item.optString("path", "")
                // The server answers in request order; verify it anyway.
                if (path != remaining[index]) throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
                val hash = if (item.isNull("hash")) null else item.optString("hash").ifEmpty { null }
                val bytes = if (item.isNull("body")) null else runCatching {
                    SyncLogic.decodeBase64(item.optString("body"))
                }.getOrElse { throw SyncFailure("Something arrived damaged from the server. Sync again.") }
                val expectedHash = expected[path]
                if (expectedHash != null) {
                    if (hash != expectedHash || bytes == null) {
                        throw SyncFailure("The server listed a page but didn’t send it. Sync again.")
                    }
                    if (SyncLogic.sha256Hex(bytes) != expectedHash) {
                        throw SyncFailure("Something arrived damaged from the server. Sync again.")
                    }
                }
                found[path] = bytes
            }
            remaining = remaining.drop(files.length())
        }
        // Whatever is left after a 404 comes one by one.
        for (path in remaining) found[path] = download(config, path, expected[path])
        return found
    }

    // Fetches one page and checks it against the hash the server listed: bytes
    // that don't match are a failure, never a page to save.
    private fun download(config: SyncConfig, path: String, expectedHash: String?): ByteArray? {
        val expected = expectedHash ?: return null
        val (code, body, headers) = request(config, "GET", fileUrl(config, path))
        if (code == 404) throw SyncFailure("The server listed a page but didn’t send it. Sync again.")
        if (code != 200) throw failure(code)
        val headerHash = headers["x-hash"]
        if (headerHash != null && headerHash != expected) {
            throw SyncFailure("Something arrived damaged from the server. Sync again.")
        }
        if (SyncLogic.sha256Hex(body) != expected) {
            throw SyncFailure("Something arrived damaged from the server. Sync again.")
        }
        return body
    }

    /** Applies one verified download: delete the local page, or write it atomically. */
    private fun applyBytes(file: File, serverSha: String?, bytes: ByteArray?) {
        if (serverSha == null) {
            val relative = file.relativeTo(vault.root).invariantSeparatorsPath
            if (!SyncLogic.deleteLocal(vault.root, relative)) {
                throw SyncFailure("Whorl couldn’t delete a page that’s gone from the server.")
            }
        } else {
            if (bytes == null) throw SyncFailure("The server listed a page but didn’t send it. Sync again.")
            writeAtomic(file, bytes)
        }
    }

    // Conflict copies of `.whorl` pages become new notes named for the page,
    // this device and the time; other files get a stamped sibling name.
    private fun writeConflictCopy(relative: String, data: ByteArray): String? {
        if (relative == Seal.LOCK_FILE) return null
        val now = LocalDateTime.now()
        if (relative.endsWith(".whorl")) {
            val text = decodeText(data)
            val source = SyncLogic.pageTitle(relative, text)
            val safeDevice = deviceName()
            val title = SyncLogic.conflictTitle(source, safeDevice, now)
            val name = vault.freeNoteName(title)
            val target = vault.noteFile(name)
            target.parentFile?.mkdirs()
            // Readable, unsealed text becomes a page; anything else keeps its bytes.
            if (text != null && !Seal.isSealedPage(data)) {
                val body = if (relative.startsWith("Notes/")) vault.bodyOf(text) else text
                if (!vault.writePageText(target, "# $title\n\n$body")) target.writeBytes(data)
            } else {
                target.writeBytes(data)
            }
            return "Notes/$name"
        }
        val parent = relative.substringBeforeLast('/', "")
        val file = relative.substringAfterLast('/')
        val dot = file.lastIndexOf('.')
        val stem = if (dot > 0) file.substring(0, dot) else file
        val extension = if (dot > 0) file.substring(dot) else ""
        val safeDevice = deviceName()
        val stamp = SyncLogic.conflictStamp(safeDevice, now)
        var counter = 2
        var conflictName = "$stem ($stamp)$extension"
        fun targetFile() = if (parent.isEmpty()) File(vault.root, conflictName) else File(File(vault.root, parent), conflictName)
        // Never overwrite an existing copy: find a free name.
        while (targetFile().exists()) {
            conflictName = "$stem ($stamp) $counter$extension"
            counter += 1
        }
        val target = targetFile()
        target.parentFile?.mkdirs()
        target.writeBytes(data)
        return if (parent.isEmpty()) conflictName else "$parent/$conflictName"
    }

    /** The bytes as text, or null when they contain a NUL byte or Seal can't decode them. */
    private fun decodeText(data: ByteArray): String? {
        if (data.contains(0)) return null
        return Seal.decodeUtf8(data)
    }

    private fun fileUrl(config: SyncConfig, path: String) =
        "${config.url.trimEnd('/')}/api/v/${SyncLogic.encodeSegment(config.vaultName)}/file/${SyncLogic.encodePath(path)}"

    private fun writesUrl(config: SyncConfig) =
        "${config.url.trimEnd('/')}/api/v/${SyncLogic.encodeSegment(config.vaultName)}/writes"

    /**
     * Pushes writes in chunks, one round trip per chunk. Returns one Boolean per
     * op (true = accepted). A 404 falls back to one request per path.
     */
    private fun batchUpload(
        config: SyncConfig,
        ops: List<Triple<String, String?, ByteArray?>>, // path, base, body; null = delete
    ): List<Boolean> {
        val results = mutableListOf<Boolean>()
        for (chunk in SyncLogic.writeChunks(ops.map { it.third?.size ?: 0 })) {
            val batch = chunk.map { ops[it] }
            val writes = JSONArray()
            for ((path, base, body) in batch) {
                writes.put(JSONObject()
                    .put("path", path)
                    .put("base", base ?: JSONObject.NULL)
                    .put("body", body?.let { SyncLogic.encodeBase64(it) } ?: JSONObject.NULL))
            }
            val bytes = JSONObject().put("", writes).toString().toByteArray(Charsets.UTF_8)
            val (code, reply) = request(
                config, "POST", writesUrl(config), bytes,
                mapOf("Content-Type" to "application/json"),
            )
            if (code == 404) {
                // No batch route: single requests for this chunk.
                for ((path, base, body) in batch) {
                    results.add(if (body != null) upload(config, path, body, base) != null
                        else deleteRemote(config, path, base) != null)
                }
                continue
            }
            if (code != 200) throw failure(code)
            val response = runCatching { JSONObject(reply.toString(Charsets.UTF_8)) }.getOrElse {
                throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            }
            val resultArray = response.optJSONArray("results")
                ?: throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            // results[i] answers writes[i]; a count mismatch can't be attributed.
            if (resultArray.length() != batch.size) {
                throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
            }
            for (index in 0 until resultArray.length()) {
                val result = resultArray.optJSONObject(index)
                    ?: throw SyncFailure("The server sent something Whorl couldn’t read. Sync again.")
                results.add(result.optString("status") == "")
            }
        }
        return results
    }

    private fun upload(config: SyncConfig, path: String, body: ByteArray, base: String?): Pair<String, Long>? {
        val (code, reply) = request(config, "PUT", fileUrl(config, path), body, mapOf("X-Base" to (base ?: "none")))
        return when (code) {
            409 -> null // the server moved: re-pull, merge, retry, never force
            200 -> SyncLogic.sha256Hex(body) to revIn(reply)
            else -> throw failure(code)
        }
    }

    private fun revIn(body: ByteArray): Long =
        runCatching { JSONObject(body.toString(Charsets.UTF_8)).optLong("", -1) }.getOrDefault(-1L)

    private fun deleteRemote(config: SyncConfig, path: String, base: String?): Long? {
        val (code, reply) = request(config, "DELETE", fileUrl(config, path), extra = mapOf("X-Base" to (base ?: "none")))
        if (code == 409) return null
        if (code != 200) throw failure(code)
        return revIn(reply)
    }

    private fun failure(code: Int) = when (code) {
        401 -> SyncFailure("The server doesn’t recognise this token — check it and sync again.")
        404 -> SyncFailure("The server couldn’t find that — check the server and vault name, then sync again.")
        else -> SyncFailure("The server couldn’t finish that. Try again in a moment.")
    }

    // --- HTTP ---

    private fun usableConfig(): SyncConfig? {
        val config = config()
        if (config.url.isBlank() || config.token.isBlank()) {
            serverStatus = "Set up sync above"
            return null
        }
        if (!SyncLogic.cleartextAllowed(config.url)) {
            serverStatus = "Use https here — http is only for a server on this device."
            return null
        }
        return config
    }

    private fun request(
        config: SyncConfig,
        method: String,
        url: String,
        body: ByteArray? = null,
        extra: Map<String, String> = emptyMap(),
    ): Triple<Int, ByteArray, Map<String, String>> {
        val connection = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 60_000
            instanceFollowRedirects = false
            setRequestProperty("Authorization", "Bearer ${config.token}")
            // Bodies may come back gzip-compressed; they are decoded below.
            setRequestProperty("Accept-Encoding", "gzip")
            extra.forEach { (name, value) -> setRequestProperty(name, value) }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", extra["Content-Type"] ?: "application/octet-stream")
                setFixedLengthStreamingMode(body.size)
            }
        }
        return try {
            if (body != null) {
                connection.outputStream.use { it.write(body) }
            }
            val code = connection.responseCode
            val headers = mutableMapOf<String, String>()
            connection.headerFields.forEach { (name, values) ->
                if (name != null) headers[name.lowercase()] = values.firstOrNull().orEmpty()
            }
            val stream = if (code in 200..399) connection.inputStream else connection.errorStream
            val raw = stream?.use { it.readBytes() } ?: ByteArray(0)
            Triple(code, SyncLogic.gunzipIfGzip(raw, headers["content-encoding"]), headers)
        } finally {
            connection.disconnect()
        }
    }

    private fun hashOrNull(file: File): String? = runCatching { SyncLogic.sha256Hex(file) }.getOrNull()
    private fun File.readBytesOrNull(): ByteArray? = runCatching { readBytes() }.getOrNull()

    private fun writeAtomic(file: File, data: ByteArray) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile ?: vault.root, "${file.name}.part")
        temporary.writeBytes(data)
        if (!temporary.renameTo(file)) {
            file.writeBytes(data)
            temporary.delete()
        }
    }

    private companion object {
        const val MAX_ROUNDS = 4
    }
}
