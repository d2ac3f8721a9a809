package dev.aldafen.whorl

import androidx.compose.ui.text.AnnotatedString

/** One search result: which page matched, plus a styled snippet for the row. */
internal class Hit(val page: PageText, val snippet: AnnotatedString)
