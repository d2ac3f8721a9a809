package dev.aldafen.whorl

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.time.LocalDate

/**
 * The vault: the single folder that is your journal. Day pages sit in the root as
 * `yyyy-MM-dd.whorl`; standalone notes sit under `Notes/` (a whole filing tree);
 * deleted pages move to `Deleted/`.
 *
 * The vault can be sealed by a lock file in its root. While sealed, pages are
 * written encrypted and decrypted on read with the key that [unlock] yields; [lock]
 * wipes that key. Unsealed, reads and writes are ordinary file I/O. Sealed without
 * a key, writes are refused rather than written as plain text.
 */
class Vault(val root: File) {
    val notesDir: File get() = File(root, "Notes")

    /** The seal this vault unlocks with, if any, as last read from the lock file. */
    private var lock: Seal.Lock? = null
    private var lockBytes: ByteArray? = null
    var lockDamaged by mutableStateOf(false)
        private set

    /** The open key. Non-null exactly while the vault is unlocked. */
    private var key: Seal.Key? = null
    /**
     * Mirrors "the vault is sealed and the key is not held" as observable state, so
     * anything showing it can recompose.
     */
    var locked by mutableStateOf(false)
        private set

    init {
        refreshSeal()
    }

    /**
     * Re-reads the lock file and brings the lock, the key and the locked state in
     * line with it. Unchanged bytes keep the current lock and key.
     */
    fun refreshSeal() {
        val file = File(root, Seal.LOCK_FILE)
        if (!file.exists()) {
            // No lock file: the vault is unsealed, so drop any lock and key held for it.
            if (lock != null || lockDamaged) {
                lock = null
                lockBytes = null
                lockDamaged = false
                key?.wipe()
                key = null
            }
            locked = false
            return
        }
        val bytes = runCatching { file.readBytes() }.getOrNull()
        if (bytes != null && lockBytes?.contentEquals(bytes) == true) {
            locked = (lock != null || lockDamaged) && key == null
            return
        }
        lockBytes = bytes
        val parsed = bytes?.let { Seal.lockFromBytes(it) }
        // The key belongs to the lock it was parsed from. A lock that is no longer
        // that one must not inherit it.
        if (parsed == null || !parsed.sameAs(lock)) {
            key?.wipe()
            key = null
        }
        lock = parsed
        // Present but unparseable is still sealed, not open: reading it as an
        // unsealed vault is precisely how sealed pages get mistaken for plain text.
        lockDamaged = parsed == null
        locked = (lock != null || lockDamaged) && key == null
    }

    /** Is this vault sealed at all, locked or not? */
    fun isSealedVault(): Boolean {
        refreshSeal()
        return lock != null || lockDamaged
    }

    fun isLocked(): Boolean {
        refreshSeal()
        return locked
    }

    /**
     * Open the vault. A wrong passphrase opens nothing and leaves the current key
     * and lock as they were.
     */
    fun unlock(passphrase: String): Boolean {
        refreshSeal()
        val lock = lock ?: return false
        val newKey = lock.unlock(passphrase) ?: return false
        key?.wipe()
        key = newKey
        locked = false
        // Seal any page that is still in plain text now that there is a key.
        sealPlainPages()
        return true
    }

    /**
     * Close the vault and wipe the key. Reads of sealed pages and writes refuse
     * until the passphrase is given again.
     */
    fun lock() {
        key?.wipe()
        key = null
        refreshSeal() // recomputes `locked` from the now-nulled key
        locked = lock != null || lockDamaged
    }

    /**
     * Seal every page that is still in plain text. Runs after a successful unlock.
     * Best-effort: a page it cannot read or write is left as it is.
     */
    private fun sealPlainPages() {
        val k = key ?: return
        if (!root.isDirectory) return
        root.walkTopDown()
            .onEnter { dir ->
                // Symbolic links to directories are not followed.
                dir == root || !runCatching {
                    java.nio.file.Files.isSymbolicLink(dir.toPath())
                }.getOrDefault(false)
            }
            .forEach { file ->
                if (!file.isFile || !file.name.endsWith(".whorl")) return@forEach
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: return@forEach
                if (Seal.isSealedPage(bytes)) return@forEach
                val text = Seal.decodeUtf8(bytes) ?: return@forEach // not text: leave it be
                runCatching { writeBytesWhole(file, k.seal(text)) }
            }
    }

    /**
     * Read a page's text, transparently decrypting a sealed page. A plain page is
     * returned as-is; a sealed page without a key reads as blank.
     */
    fun readPageText(file: File): String {
        refreshSeal()
        val bytes = file.readBytes()
        if (!Seal.isSealedPage(bytes)) return String(bytes, Charsets.UTF_8)
        return key?.open(bytes) ?: ""
    }

    /** Like [readPageText], but an unreadable page reads as blank rather than throwing. */
    fun readPageTextOrEmpty(file: File): String =
        runCatching { readPageText(file) }.getOrDefault("")

    /**
     * Write a page's text, encrypting it when the vault is sealed. Returns false only
     * when it was sealed and there is no key to seal with.
     */
    fun writePageText(file: File, text: String): Boolean {
        refreshSeal()
        if (lock == null && !lockDamaged) {
            file.parentFile?.mkdirs()
            file.writeText(text)
            return true
        }
        // Sealed, or sealed-but-damaged: a sealed vault never writes plain text.
        val k = key ?: return false
        writeBytesWhole(file, k.seal(text))
        return true
    }

    /**
     * Write ciphertext through a temporary `.saving` file renamed over the page;
     * if the rename fails, the page is overwritten directly and the temporary removed.
     */
    private fun writeBytesWhole(file: File, bytes: ByteArray) {
        val dir = file.parentFile?.also { it.mkdirs() } ?: root
        val temporary = File(dir, file.name + ".saving")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(file)) {
            file.writeBytes(bytes)
            temporary.delete()
        }
    }

    // - Day pages ---------------------------------------------------------

    fun dayFile(date: LocalDate): File = File(root, "$date.whorl")

    // - Standalone notes -------------------------------------------------

    fun noteFile(path: String): File = File(notesDir, path)

    /** A folder under `Notes/` by its path; the empty path is `Notes/` itself. */
    fun folderFile(path: String): File = if (path.isEmpty()) notesDir else File(notesDir, path)

    /** '/'-separated path of a note file, relative to `Notes/`. */
    fun notePath(file: File): String = file.relativeTo(notesDir).invariantSeparatorsPath

    // - Enumerating the vault --------------------------------------------

    /** Day journal files in the vault root, newest first. */
    fun dayFiles(): List<File> = (root.listFiles() ?: emptyArray()).asSequence()
        .filter { it.isFile && it.name.matches(Regex("""\d{4}-\d{2}-\d{2}\.whorl""")) }
        .sortedByDescending { it.name }
        .toList()

    /** Dates that have journal pages, newest first. */
    fun days(): List<LocalDate> = dayFiles().mapNotNull { file ->
        runCatching { LocalDate.parse(file.name.removeSuffix(".whorl")) }.getOrNull()
    }

    /** Walks `Notes/` at any depth, skipping hidden and linked folders. */
    private fun notesWalk(): Sequence<File> = notesDir.walkTopDown()
        .onEnter { dir ->
            dir == notesDir
                || (!dir.name.startsWith(".") && !isLink(dir))
        }

    /** Every note's file, most recently edited first; dot-files and folder markers aside. */
    fun noteFiles(): List<File> = notesWalk()
        .filter { it.isFile && it.name.endsWith(".whorl") && !it.name.startsWith(".") }
        .sortedByDescending { it.lastModified() }
        .toList()

    /** Every folder under `Notes/`, as sorted paths. */
    fun folders(): List<String> = notesWalk()
        .filter { it.isDirectory && it != notesDir }
        .map { notePath(it) }
        .sorted()
        .toList()

    /** A note's title: its `# heading`, else the file name. */
    fun noteTitle(source: String, file: File): String {
        val first = source.lineSequence().firstOrNull { it.isNotBlank() } ?: ""
        return if (first.startsWith("# ")) first.drop(2).trim()
        else file.nameWithoutExtension.removePrefix("Untitled")
            .takeIf { s -> s.any { it != ' ' && !it.isDigit() } }
            ?.let { file.nameWithoutExtension } ?: "Untitled"
    }

    private fun cameFromWalk(block: Block): String? {
        if (block.text.startsWith("Came from ")) {
            Regex("^Came from \\[\\[(.+?)]]").find(block.text)?.let { return it.groupValues[1] }
        }
        return block.children.firstNotNullOfOrNull { cameFromWalk(it) }
    }

    fun cameFrom(blocks: List<Block>): String? = blocks.firstNotNullOfOrNull { cameFromWalk(it) }

    fun notes(): List<NoteInfo> {
        refreshSeal()
        if (locked) return emptyList()
        return noteFiles().map { file ->
            val raw = readPageTextOrEmpty(file)
            val body = bodyOf(raw)
            val blocks = WhorlFormat.parse(body)
            NoteInfo(
                file,
                notePath(file),
                noteTitle(raw, file),
                cameFrom(blocks),
                file.lastModified(),
                blocks.sumOf { it.wordCount() },
            )
        }
    }

    fun bodyOf(source: String): String {
        val trimmed = source.trimStart(*charArrayOf())
        return if (trimmed.startsWith("# ")) trimmed.indexOf('\n').let {
            if (it < 0) "" else trimmed.substring(it + 1)
        } else source
    }

    fun readDay(date: LocalDate): List<Block> {
        val file = dayFile(date)
        if (!file.exists()) return mutableListOf(Block(""))
        return WhorlFormat.parse(readPageTextOrEmpty(file))
    }

    fun save(date: LocalDate, paragraphs: List<Block>) {
        if (isLocked()) return // cannot write what cannot be sealed
        root.mkdirs()
        val file = dayFile(date)
        val hasContent = paragraphs.flatMap { flatten(it) }.any { it.text.isNotBlank() }
        if (hasContent) writePageText(file, WhorlFormat.serialize(paragraphs))
        // A page emptied out makes no file.
        else if (file.exists()) file.delete()
    }

    fun readNote(path: String): Pair<String, List<Block>> {
        val file = noteFile(path)
        if (!file.exists()) return "Untitled" to mutableListOf(Block(""))
        val raw = readPageTextOrEmpty(file)
        return noteTitle(raw, file) to WhorlFormat.parse(bodyOf(raw))
    }

    fun saveNote(path: String, title: String, paragraphs: List<Block>) {
        if (isLocked()) return // see save()
        val header = if (title.isNotBlank()) "# $title\n\n" else ""
        writePageText(noteFile(path), header + WhorlFormat.serialize(paragraphs))
    }

    /** An empty note in [folder], named `Untitled`, numbered past any taken name.
     *  If the sealed vault refuses the write, an empty file is made directly. */
    fun newNoteFile(folder: String = ""): File {
        val dir = folderFile(folder)
        dir.mkdirs()
        var n = 1
        var file = File(dir, "Untitled.whorl")
        while (file.exists()) {
            n++
            file = File(dir, "Untitled $n.whorl")
        }
        if (!writePageText(file, "")) file.writeBytes(ByteArray(0))
        return file
    }

    /** A note title as a safe, sensible file-name stem. */
    fun safeStem(title: String): String {
        val cleaned = title
            .map { ch -> if (ch.isISOControl() || ch in "") ' ' else ch }
            .joinToString("")
            .split(Regex("\\s+"))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .take(60)
            .trim()
            .trim(*charArrayOf())
        val firstBase = cleaned.substringBefore('.').lowercase()
        val invalid =
            cleaned.isEmpty() ||
                firstBase in setOf("", "", "", "") ||
                firstBase.matches(Regex(""))
        return if (invalid) "Untitled" else cleaned
    }

    /**
     * Pick a free note path for a title. `except` is the note's current path, so
     * a save that keeps the same title is not treated as a clash with itself.
     */
    fun freeNoteName(title: String, except: String? = null, folder: String = ""): String {
        val base = safeStem(title)
        val prefix = if (folder.isEmpty()) "" else "$folder/"
        var name = "$prefix$base.whorl"
        var n = 2
        while (name != except && noteFile(name).exists()) {
            name = "$prefix$base $n.whorl"
            n++
        }
        return name
    }

    /**
     * Rename a note in place; its folder is a separate decision.
     *
     * Also carries the links along: `[[Old Title]]` (any case) in the day pages and
     * the other notes becomes `[[New Title]]`; plain text is left as it was. Nothing
     * is rewritten when the file exists but cannot be renamed.
     */
    fun renameNote(path: String, oldTitle: String, newTitle: String): String {
        if (isLocked()) return path
        val newPath = freeNoteName(newTitle, except = path, folder = parentOf(path))
        if (newPath == path) return path
        val file = noteFile(path)
        if (file.exists() && !file.renameTo(noteFile(newPath))) return path
        val old = oldTitle.trim()
        if (old.isNotEmpty() && !old.equals(newTitle.trim(), ignoreCase = true)) {
            val re = Regex("\\[\\[${Regex.escape(old)}]]", RegexOption.IGNORE_CASE)
            for (page in dayFiles() + noteFiles() - noteFile(newPath)) {
                val src = runCatching { readPageText(page) }.getOrNull() ?: continue
                val updated = re.replace(src) { "[[${newTitle.trim()}]]" }
                if (updated != src) runCatching { writePageText(page, updated) }
            }
        }
        return newPath
    }

    /** Where deleted pages and folders are moved to, inside the vault. */
    val deletedDir: File get() = File(root, "Deleted")

    /** The folder name a typed name means, or null when it names nothing. */
    fun folderName(typed: String): String? {
        val named = typed.trim()
        if (named.isEmpty()) return null
        return safeStem(named)
    }

    /**
     * A folder, as the filing cabinet makes one: a directory under Notes,
     * with a `.folder` marker file inside.
     */
    fun createFolder(parent: String, name: String): String {
        val stem = folderName(name) ?: throw VaultProblem("A folder needs a name.")
        val folder = File(folderFile(parent), stem)
        if (!folder.isDirectory && !folder.mkdirs()) {
            throw VaultProblem("Couldn’t make “$stem")
        }
        runCatching { File(folder, FOLDER_MARKER).createNewFile() }
        return notePath(folder)
    }

    /** Rename a folder, carrying everything inside it with the name. */
    fun renameFolder(path: String, name: String): String {
        val stem = folderName(name) ?: return path
        val source = folderFile(path)
        val target = File(source.parentFile, stem)
        if (target == source) return path
        val sameFolder = runCatching {
            target.canonicalPath == source.canonicalPath
        }.getOrDefault(false)
        if (target.exists() && !sameFolder) throw VaultProblem("Folder “$stem” already exists.")
        if (!source.renameTo(target)) throw VaultProblem("Couldn’t rename “${source.name}")
        return notePath(target)
    }

    /** Move a whole folder into Deleted, numbered past any name already there. */
    fun deleteFolder(path: String) {
        val source = folderFile(path)
        deletedDir.mkdirs()
        val target = numbered(source.name).map { File(deletedDir, it) }.first { !it.exists() }
        if (!source.renameTo(target)) throw VaultProblem("Couldn’t delete “${source.name}")
    }

    /**
     * Move a day's page to Deleted. A failed move throws rather than claiming the
     * page is gone.
     */
    fun deleteDay(date: LocalDate) {
        val file = dayFile(date)
        if (!file.exists()) return
        deletedDir.mkdirs()
        if (!file.renameTo(freeFile(deletedDir, file.nameWithoutExtension))) {
            throw VaultProblem("Couldn’t delete “$date")
        }
    }

    fun deleteNote(path: String) {
        val file = noteFile(path)
        if (!file.exists()) return
        deletedDir.mkdirs()
        // If the name is taken in Deleted, number it rather than overwrite.
        if (!file.renameTo(freeFile(deletedDir, file.nameWithoutExtension))) {
            throw VaultProblem("Couldn’t delete “${file.nameWithoutExtension}")
        }
    }

    /**
     * Place a note in a folder. The note keeps its name and its content, and a
     * clash gets a number, so moving never overwrites another note.
     */
    fun moveNote(path: String, folder: String): String {
        if (parentOf(path) == folder) return path // a note cannot clash with itself
        val file = noteFile(path)
        val dest = freeFile(folderFile(folder), file.nameWithoutExtension)
        if (file.exists()) {
            folderFile(folder).mkdirs()
            if (!file.renameTo(dest)) {
                throw VaultProblem("Couldn’t move “${file.nameWithoutExtension}")
            }
        }
        return notePath(dest)
    }

    /** `name`, then `name 2`, `name 3`, … */
    private fun numbered(name: String): Sequence<String> =
        sequenceOf(name) + generateSequence(2) { it + 1 }.map { "$name $it" }

    /** The first of `Name.whorl`, `Name 2.whorl`, `Name 3.whorl`, … in [dir] that
     *  does not exist yet. */
    private fun freeFile(dir: File, stem: String): File =
        numbered(safeStem(stem)).map { File(dir, "$it.whorl") }.first { !it.exists() }

    fun allTexts(): List<Pair<PageRef, String>> = index().map {
        val text = if (it.ref is PageRef.Note) "${it.title}\n${it.text}" else it.text
        it.ref to text
    }

    /**
     * Every page's plain text, newest day first and then notes. A locked vault
     * gives an empty result.
     */
    fun index(): List<PageText> {
        val out = mutableListOf<PageText>()
        if (isLocked()) return out
        for (date in days()) {
            val raw = readPageTextOrEmpty(dayFile(date))
            out += PageText(PageRef.Day(date), dayDisplayName(date),
                WhorlFormat.parse(raw).flatMap { flatten(it) }.joinToString("\n") { it.text })
        }
        for (file in noteFiles()) {
            val raw = readPageTextOrEmpty(file)
            val body = WhorlFormat.parse(bodyOf(raw)).flatMap { flatten(it) }
                .joinToString("\n") { it.text }
            out += PageText(PageRef.Note(notePath(file)), noteTitle(raw, file), body)
        }
        return out
    }

    fun flatten(block: Block): List<Block> =
        listOf(block) + block.children.flatMap { flatten(it) }

    /** Word count for a day. Missing day = 0. */
    fun dayWords(date: LocalDate): Int {
        val file = dayFile(date)
        if (!file.exists()) return 0
        return WhorlFormat.parse(readPageTextOrEmpty(file)).sumOf { it.wordCount() }
    }
}
