package dev.aldafen.whorl

// One page's title and text, with a folded copy of both kept for search.
class PageText(val ref: PageRef, val title: String, val text: String) {
    // The title line then the body, folded.
    val folded = fold("$title\n$text")
}
