package dev.aldafen.whorl

import java.time.LocalDate

/** Everything the drawer shows. */
internal class DrawerData(
    val notes: List<NoteInfo>,
    val folders: List<String>,
    val days: List<Pair<LocalDate, String>>,
)
