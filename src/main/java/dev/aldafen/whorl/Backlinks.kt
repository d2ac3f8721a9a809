package dev.aldafen.whorl

/** The pages other than [page] whose text links to [name]. */
fun backlinks(state: EditorState, page: PageRef, name: String): List<PageText> =
    state.vault.index().filter { it.ref != page && it.text.contains("[[$name]]", ignoreCase = true) }
