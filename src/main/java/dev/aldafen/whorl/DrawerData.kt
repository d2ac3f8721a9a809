package dev.aldafen.whorl

import java.time.LocalDate

/** Everything the drawer shows. */
private class DrawerData(
    val notes: List<NoteInfo>,
    val folders: List<String>,
    val days: List<Pair<LocalDate, String>>,
)
