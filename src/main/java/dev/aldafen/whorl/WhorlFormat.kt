/*
 * Converts markdown text to a list of paragraph Blocks, each holding nested "- " bullets as child
 * Blocks, and converts them back. parse splits the source at blank lines into chunks and builds
 * one paragraph Block per chunk. Within a chunk, the lastAt stack finds each bullet's parent by
 * indent. serialize walks the tree recursively and indents two spaces per level, so its output
 * reads back into the same shape.
 */
package dev.aldafen.whorl

import androidx.compose.ui.text.input.TextFieldValue

/**
 * Markdown ↔ block model. Parse is best-effort: lines that are not
 * "- " thought bullets (headings, code fences, links, emphasis, quotes)
 * become plain paragraph text.
 */
object WhorlFormat {
    private val thoughtLine = Regex("^(\\s*)- (.*)$")

    fun parse(source: String): List<Block> {
        val out = mutableListOf<Block>()
        var chunk = mutableListOf<String>()
        val chunks = mutableListOf<List<String>>()
        val sourceLines = source.lines()
        for ((i, line) in sourceLines.withIndex()) {
            // An empty line inside a thought is written as its indent alone; it stays in the chunk
            // when the next line carries the same indent.
            if (line.isBlank() && !(line.isNotEmpty() && sourceLines.getOrNull(i + 1)?.startsWith(line) == true &&
                    chunk.any { thoughtLine.matches(it) })
            ) {
                if (chunk.isNotEmpty()) {
                    chunks += chunk
                    chunk = mutableListOf()
                }
            } else {
                chunk += line
            }
        }
        if (chunk.isNotEmpty()) chunks += chunk

        for (lines in chunks) {
            val bodyLines = mutableListOf<String>()
            val block = Block("")
            var lastAt = mutableListOf(block)
            var current: Block? = null
            var currentLevel = 0
            for (line in lines) {
                val m = thoughtLine.matchEntire(line)
                if (m != null) {
                    // The indent sets the level at two spaces per level, so four spaces give level
                    // 2 and an odd indent rounds down.
                    val level = m.groupValues[1].length / 2
                    val t = Block(m.groupValues[2])
                    current = t
                    currentLevel = level
                    if (level == 0) {
                        t.parent = block
                        block.children += t
                        lastAt = mutableListOf(t)
                    } else {
                        // lastAt holds the newest Block at each level, so cutting it to the new
                        // level makes index level-1 the closest shallower thought; a bullet more
                        // than one level deeper hangs from the newest one.
                        while (lastAt.size > level) lastAt.removeAt(lastAt.lastIndex)
                        val parent = lastAt.getOrElse(level - 1) { lastAt.last() }
                        t.parent = parent
                        parent.children += t
                        while (lastAt.size < level) lastAt += parent
                        lastAt += t
                    }
                } else if (current == null) {
                    bodyLines += line
                } else {
                    // A continuation line is expected to be indented (level+1)*2 spaces, which is
                    // 2 for a top-level bullet. If it is not, all of its leading whitespace is
                    // dropped.
                    val strip = " ".repeat((currentLevel + 1) * 2)
                    val cleaned = if (line.startsWith(strip)) line.drop(strip.length)
                    else line.trimStart()
                    current.text += "\n" + cleaned
                    // Each appended line also resets field, so the field always shows the full
                    // text.
                    current.field.value = TextFieldValue(current.text)
                }
            }
            block.text = bodyLines.joinToString("\n")
            block.field.value = TextFieldValue(block.text)

            // A chunk made only of bullets is merged into the previous paragraph, so a blank line
            // inside a list does not start a new paragraph.
            if (block.text.isBlank() && block.children.isNotEmpty() && out.isNotEmpty()) {
                val host = out.last()
                for (t in block.children) {
                    t.parent = host
                    host.children += t
                }
            } else if (!(block.text.isBlank() && block.children.isEmpty() && chunks.size != 1)) {
                out += block
            }
        }
        // Empty or all-blank input gives one empty paragraph, never an empty list.
        if (out.isEmpty()) out += Block("")
        return out
    }

    fun serialize(paragraphs: List<Block>): String {
        val sb = StringBuilder()
        for ((i, p) in paragraphs.withIndex()) {
            // A blank line separates paragraphs, which matches how parse splits chunks.
            if (i > 0) sb.append("\n\n")
            sb.append(p.text.trimEnd())
            writeThoughts(sb, p.children, 0)
        }
        sb.append("\n")
        return sb.toString()
    }

    private fun writeThoughts(sb: StringBuilder, children: List<Block>, level: Int) {
        for (t in children) {
            val indent = "  ".repeat(level)
            val tlines = t.text.trimEnd().lines()
            // A blank thought still writes "- ", which parse reads back as an empty bullet.
            if (tlines.all { it.isBlank() }) {
                sb.append("\n").append(indent).append("- ")
            } else {
                sb.append("\n").append(indent).append("- ").append(tlines.first())
                // Extra lines go two spaces deeper than the bullet, and parse strips exactly that
                // indent again.
                for (l in tlines.drop(1)) sb.append("\n").append(indent).append("  ").append(l)
            }
            writeThoughts(sb, t.children, level + 1)
        }
    }
}
