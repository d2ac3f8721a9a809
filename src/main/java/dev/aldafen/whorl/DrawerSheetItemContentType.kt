/*
 * Turns a list index into the content type of the date-and-text pair stored there, which may be
 * null.
 */
package dev.aldafen.whorl

import java.time.LocalDate

private class DrawerSheetItemContentType(
    private val contentType: (Pair<LocalDate, String>) -> Any?,
    private val items: List<Pair<LocalDate, String>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
