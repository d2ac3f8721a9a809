/*
 * Models the rows of a note tree, each either a folder or a note, with a nesting depth and a key.
 */
package dev.aldafen.whorl

sealed interface NoteRow {
    val depth: Int
    val key: String

    data class Folder(
        val path: String,
        override val depth: Int,
        val count: Int,
        val closed: Boolean,
    ) : NoteRow {
        /**
         * The prefixes keep keys apart, so a folder and a note at path "a" get "folder:a" and
         * "note:a".
         */
        override val key get() = "folder:$path"
    }

    data class Note(val info: NoteInfo, override val depth: Int) : NoteRow {
        override val key get() = "note:${info.path}"
    }
}
