package dev.aldafen.whorl

/** The notes edited most recently, newest first, for the home screen. */
fun loadRecent(state: EditorState): List<NoteInfo> = state.vault.notes().take(5)
