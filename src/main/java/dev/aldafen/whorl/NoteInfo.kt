/*
 * Carries one note's file and summary fields together as a single immutable value.
 */
package dev.aldafen.whorl

import java.io.File

data class NoteInfo(
    val file: File,
    val path: String,
    val title: String,
    val cameFrom: String?,
    val changed: Long,
    val words: Int,
)
