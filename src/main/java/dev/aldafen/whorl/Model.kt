/*
 * Gives notes stateless text helpers for counting words, folding text for search, stripping markup
 * from one line, and working out the journal day and a note's directory. Each function returns a
 * new value and shares no state.
 */
package dev.aldafen.whorl

import java.io.File
import java.nio.file.Files
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime

const val FOLDER_MARKER = ".folder"

/** Counts the whitespace-separated words that hold at least one letter or digit. */
fun wordsIn(text: String): Int =
    text.split(Regex("\\s+")).count { word -> word.any { it.isLetterOrDigit() } }

/**
 * Markup characters become spaces before counting, so "[[a]](b)" counts as two words where wordsIn
 * alone counts one.
 */
fun stripMarkdownWords(text: String): Int =
    wordsIn(text.replace(Regex("[#>*`~=_\\[\\]()!]"), " "))

/** Strip the marks so that "são" matches "sao", and any typographer's quotes
 *  match straight ones. */
fun fold(text: String): String {
    var t = text
    // Straight and curly quotes are the same for a search.
    t = t.replace('‘', '\'').replace('’', '\'')
    t = t.replace('“', '"').replace('”', '"')
    // NFD splits "ã" into "a" and a combining tilde, and the \p{Mn} pass then drops the tilde.
    val stripped = Normalizer.normalize(t, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
    return stripped.lowercase()
}

/** Today's journal date. The day turns at 04:00, so an entry you scribble just
 *  after midnight belongs to the night before. */
fun journalToday(now: LocalDateTime = LocalDateTime.now()): LocalDate =
    if (now.hour < 4) now.toLocalDate().minusDays(1) else now.toLocalDate()

/** Directory part of a relative note path. */
fun parentOf(path: String): String = path.substringBeforeLast('/', "")

/** The words of a line, with block markup stripped. */
fun plainLine(line: String): String {
    var t = line.trim()
    // Stacked markers go in one pass, so "- 1. item" becomes "item".
    t = t.replace(Regex("^(?:[-*+]\\s+|\\d+\\.\\s+)+"), "")
    t = t.replace(Regex("^\\[[ xX]]\\s*"), "")
    t = t.replace(Regex("^#+\\s+"), "")
    t = t.replace(Regex("\\[\\[(.+?)]]"), "$1")
    t = t.replace(Regex("(\\*\\*|==|~~|`)"), "")
    return t.trim()
}

/** Whether [file] is a symbolic link; false if that can't be checked. */
fun isLink(file: File): Boolean =
    runCatching { Files.isSymbolicLink(file.toPath()) }.getOrDefault(false)
