/*
 * A tree node for an outline: children hold nested blocks and parent points back, with a null
 * parent marking a top-level paragraph.
 */
package dev.aldafen.whorl

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.input.TextFieldValue
import java.util.concurrent.atomic.AtomicLong

/** One bullet. Text is owned here and mirrored into [field]. */
class Block(text: String) {
    /**
     * Ids come from one shared atomic counter starting at 1, so they stay unique across threads.
     */
    val id: Long = NEXT_ID.getAndIncrement()
    var parent: Block? = null

    var text: String = text
    val field: MutableState<TextFieldValue> = mutableStateOf(TextFieldValue(text))
    val children = mutableListOf<Block>()

    val isParagraph: Boolean get() = parent == null

    fun updateText(newText: String) {
        // Assigning text alone would leave field stale; this keeps both in step, putting the
        // cursor back at the start.
        text = newText
        field.value = TextFieldValue(newText)
    }

    fun firstLine(): String =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: ""

    fun wordCount(): Int =
        wordsIn(text.drop(checkboxPrefix(text))) + children.sumOf { it.wordCount() }

    companion object {
        private val NEXT_ID = AtomicLong(1)
    }
}
