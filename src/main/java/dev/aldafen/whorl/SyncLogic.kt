package dev.aldafen.whorl

import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.GZIPInputStream

/** Pure sync helpers: hashing, path rules, the local vault walk, the pull and push
 *  decisions, write chunking, rev/etag math, the base-blob codec, conflict naming
 *  and release parsing. */
object SyncLogic {

    /** Byte ceiling per chunk for chunked writes. */
    const val BATCH_BYTES = 4 * 1024 * 1024

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /** Streams instead of reading the whole file into memory. */
    fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().hex()
    }

    private fun ByteArray.hex(): String =
        joinToString("") { "%02x".format(it) }

    /** A folder marker: a path whose last component is `.folder`. */
    fun isFolderMarker(path: String) = path.substringAfterLast('/') == FOLDER_MARKER

    /** An empty marker file in every `Notes/` subdirectory that lacks one,
     *  skipping hidden and linked directories. Existing markers are kept.
     *  Returns vault-relative marker paths created. */
    fun writeFolderMarkers(root: File): List<String> {
        val notes = File(root, "Notes")
        val created = mutableListOf<String>()
        notes.walkTopDown().onEnter { dir ->
            if (dir == notes) return@onEnter true
            !isLink(dir) && !dir.name.startsWith(".")
        }.forEach { dir ->
            if (dir == notes || !dir.isDirectory) return@forEach
            val marker = File(dir, FOLDER_MARKER)
            if (marker.exists()) return@forEach
            runCatching { marker.createNewFile() }.getOrDefault(false).let { ok ->
                if (ok) created.add("Notes/" + marker.relativeTo(notes).invariantSeparatorsPath)
            }
        }
        return created
    }

    /** Remove a local file and the directories it left empty, never touching
     *  the vault root or its top-level directories.
     *  False = the delete itself failed. */
    fun deleteLocal(root: File, path: String): Boolean {
        val file = File(root, path)
        if (file.exists() && !file.delete()) return false
        var dir = file.parentFile
        while (dir != null && dir != root && dir.parentFile != root &&
            dir.path.startsWith(root.path + File.separator)
        ) {
            val entries = dir.list() ?: break
            if (entries.isNotEmpty() || !dir.delete()) break
            dir = dir.parentFile
        }
        return true
    }

    /** Whether a vault-relative path takes part in sync: the `.whorl-lock` marker,
     *  folder markers, attachments and `.whorl` pages. Empty, hidden or oversized
     *  directory names and partial files never do. */
    fun isSyncPath(path: String): Boolean {
        if (path == Seal.LOCK_FILE) return true
        if (path.isEmpty() || '\\' in path || '\u0000' in path) return false
        val segments = path.split("/")
        val marker = isFolderMarker(path) && segments.size >= 2
        val directories = if (marker) segments.dropLast(1) else segments
        for (component in directories) {
            // No empty / dot-prefixed / oversized directory names.
            if (component.isEmpty() || component.startsWith(".") || component.toByteArray().size > 255) return false
        }
        if (marker) return true
        val file = segments.last()
        if (file.endsWith(".part") || file.endsWith(".tmp")) return false
        if (segments.size > 1 && segments.first() == "Attachments") return true
        return file.endsWith(".whorl")
    }

    /** Walk the local vault for sync paths, keyed by vault-relative path.
     *  Links are never followed; `.history` and `.sync` are skipped. */
    fun collectLocalFiles(root: File): Map<String, File> {
        val files = mutableMapOf<String, File>()
        if (!root.isDirectory) return files
        fun walk(dir: File, relativePrefix: String) {
            for (entry in dir.listFiles() ?: return) {
                val relative = if (relativePrefix.isEmpty()) entry.name
                else "$relativePrefix/${entry.name}"
                when {
                    entry.isDirectory ->
                        if (!isLink(entry) && entry.name != ".history" && entry.name != ".sync")
                            walk(entry, relative)
                    entry.isFile -> if (isSyncPath(relative)) files[relative] = entry
                }
            }
        }
        walk(root, "")
        return files
    }

    /** Per-path content hashes for every local file, unreadable files omitted. */
    fun localHashes(root: File): Map<String, String> =
        collectLocalFiles(root).mapNotNull { (path, file) ->
            runCatching { path to sha256Hex(file) }.getOrNull()
        }.toMap()

    /** The three-way decision for one entry on pull. */
    fun pullDecision(base: String?, local: String?, server: String?, edited: Boolean): PullAction = when {
        local == server -> PullAction.AlreadyEqual
        edited -> if (local == base) PullAction.Defer else PullAction.ProtectedConflict
        local == base -> PullAction.ApplyServer
        else -> PullAction.Conflict
    }

    /** Push side — `local == null` means the file is gone locally. */
    fun pushDecision(base: String?, local: String?): PushAction = when {
        local == base -> PushAction.None
        local == null -> PushAction.Delete
        else -> PushAction.Put
    }

    /** The rev kept after a pull: unchanged when something was deferred,
     *  otherwise the larger of the saved and the server's rev. */
    fun revAfterPull(savedRev: Long, changesRev: Long, deferred: Boolean): Long =
        if (deferred) savedRev
        else maxOf(savedRev, changesRev)

    /** Another sweep follows a push or a pull stopped by a conflict. */
    fun anotherRound(pushed: Boolean, stoppedByConflict: Boolean): Boolean = pushed || stoppedByConflict

    /** Percent-encodes a path segment per UTF-8 byte; A-Z a-z 0-9 and `-._~` pass as they are. */
    fun encodeSegment(segment: String): String = buildString {
        for (byte in segment.toByteArray(Charsets.UTF_8)) {
            val c = byte.toInt().toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c == '-' || c == '.' || c == '_' || c == '~') {
                append(c)
            } else {
                append('%').append("%02X".format(byte.toInt() and 0xFF))
            }
        }
    }

    fun encodePath(path: String): String = path.split("/").joinToString("/") { encodeSegment(it) }

    /** Greedy split of item sizes into chunks up to the byte ceiling, never
     *  splitting an item. Oversized single items get their own chunk.
     *  Returns index groups; empty on empty input. */
    fun writeChunks(sizes: List<Int>, limit: Int = BATCH_BYTES): List<List<Int>> {
        val chunks = mutableListOf<MutableList<Int>>()
        var fill = 0
        sizes.forEachIndexed { index, size ->
            if (chunks.isEmpty() || (chunks.last().isNotEmpty() && fill + size > limit)) {
                chunks.add(mutableListOf())
                fill = 0
            }
            chunks.last().add(index)
            fill += size
        }
        return chunks
    }

    fun etagOf(rev: Long): String = "" + rev + "\""

    fun revOfEtag(etag: String?): Long? =
        etag?.trim()?.removeSurrounding("\"")?.removePrefix("")?.toLongOrNull()

    /** True only when the etag carries exactly the rev that was sent. */
    fun pollNotModified(since: Long, sentEtag: String?): Boolean =
        revOfEtag(sentEtag) == since

    fun encodeBase64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    fun decodeBase64(text: String): ByteArray = Base64.getDecoder().decode(text)

    /** Decompress only when any member of the comma-separated encoding list is gzip. */
    fun gunzipIfGzip(bytes: ByteArray, encoding: String?): ByteArray {
        val tokens = encoding?.split(',')?.map { it.trim().substringBefore(';') }
        return if (tokens?.any { it.equals("gzip", ignoreCase = true) } == true)
            GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        else bytes
    }

    /** Vault names must carry at least one letter or digit and consist only of
     *  letters, digits, spaces, `-` and `_`. */
    fun isValidVaultName(name: String): Boolean =
        name.any(Char::isLetterOrDigit) &&
            name.all { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' }

    private fun hostOf(endpoint: String): String? =
        runCatching { URI(endpoint.trim()).host?.lowercase()?.removePrefix("[")?.removeSuffix("]") }.getOrNull()

    /** Whether the URL points at this machine or the emulator's host alias `10.0.2.2`. */
    fun isLocalHost(url: String): Boolean =
        hostOf(url) in setOf("localhost", "", "::1", "10.0.2.2")

    /** `https` always; cleartext `http` only for local hosts. */
    fun cleartextAllowed(url: String): Boolean =
        when (runCatching { URI(url.trim()).scheme?.lowercase() }.getOrNull()) {
            "https" -> true
            "http" -> isLocalHost(url)
            else -> false
        }

    /** Accept only non-empty, slash-separated, non-dot components — never
     *  absolute paths or parent hops. */
    fun isSafeRelativePath(path: String): Boolean {
        if (path.isEmpty() || path.startsWith("/") || '\\' in path || '\u0000' in path) return false
        return path.split("/").none { it.isEmpty() || it == "." || it == ".." }
    }

    /** Base blob: a header line, then one `<value> <escaped path>` line per entry,
     *  sorted by path. Blobs without the header are read with unescaped paths. */
    fun encodeBase(base: Map<String, String>): String =
        (listOf("") + base.entries.sortedBy { it.key }.map { (key, c) ->
            "$c ${escapePath(key)}"
        }).joinToString("\n")

    fun decodeBase(text: String?): Map<String, String> {
        if (text.isNullOrBlank()) return emptyMap()
        val lines = text.lines()
        val escaped = lines.firstOrNull() == ""
        return (if (escaped) lines.drop(1) else lines).mapNotNull { line ->
            val space = line.indexOf(' ')
            if (space <= 0 || space >= line.lastIndex) return@mapNotNull null
            val key = line.substring(space + 1)
            (if (escaped) unescapePath(key) else key) to line.substring(0, space)
        }.toMap()
    }

    /** Backslash first, then line breaks. */
    private fun escapePath(path: String): String =
        path.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r")

    /** Reverses [escapePath]: a known escape becomes its character, anything
     *  else is kept as matched. */
    private fun unescapePath(path: String): String =
        Regex("\\\\(.)").replace(path) { match ->
            when (match.groupValues[1]) {
                "n" -> "\n"
                "r" -> "\r"
                "\\" -> "\\"
                else -> match.value
            }
        }

    /** A page title from its path. Daily pages keep their date; everything else
     *  uses its leading `# ` heading. Fallback = the file stem. */
    fun pageTitle(path: String, sourceText: String?): String {
        val stem = path.substringAfterLast('/').removeSuffix(".whorl")
        if ('/' !in path && runCatching { LocalDate.parse(stem) }.isSuccess) return stem
        sourceText?.trimStart(*charArrayOf())?.let { content ->
            if (content.startsWith("# ")) {
                val heading = content.substring(2).substringBefore('\n').trim()
                if (heading.isNotEmpty()) return heading
            }
        }
        return stem
    }

    /** `conflict <device> <yyyy-MM-dd HH.mm>`. */
    fun conflictStamp(device: String, time: LocalDateTime): String =
        "conflict ${sanitizedDevice(device)} " +
            time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"))

    /** Titled form — `Page (conflict <device> <date> <time>)`. */
    fun conflictTitle(pageTitle: String, device: String, time: LocalDateTime): String =
        "$pageTitle (${conflictStamp(device, time)})"

    /** Control and reserved characters become spaces; the parts are rejoined with
     *  single spaces and capped at 30 characters, falling back to "Android". */
    fun sanitizedDevice(device: String): String =
        device.map { c -> if (c.isISOControl() || c in "") ' ' else c }
            .joinToString("").trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            .joinToString(" ").take(30).trim().ifEmpty { "Android" }

    fun parseLatest(text: String, system: String): Release? {
        val lines = text.lines()
        val version = lines.firstOrNull { it.startsWith("version ") }
            ?.removePrefix("version ")?.trim()
            ?.takeIf { versionParts(it) != null }
            ?: return null
        val line = lines.firstOrNull { it.startsWith("$system ") } ?: return null
        val fields = line.removePrefix("$system ").trim().split(Regex("\\s+"))
        if (fields.size != 2) return null
        val sha = fields[0]
        val artifact = fields[1]
        // The artifact must be a bare file name in the expected namespace.
        if (!artifact.startsWith("whorl-") || '/' in artifact || '\\' in artifact) return null
        return Release(version, artifact, sha.lowercase())
    }

    /** Compares the first differing version part; unparsable candidates are never newer. */
    fun isNewerVersion(candidate: String, current: String): Boolean {
        val newer = versionParts(candidate) ?: return false
        val older = versionParts(current) ?: return true
        return newer.zip(older).firstOrNull { (a, b) -> a != b }?.let { (a, b) -> a > b } ?: false
    }

    private fun versionParts(version: String): List<Long>? {
        val parts = version.split('.').map { it.toLongOrNull() ?: return null }
        return parts.takeIf { it.size == 3 }
    }
}
