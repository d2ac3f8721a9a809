/*
 * Turns a key function over date-and-text pairs into one that takes a list index.
 */
package dev.aldafen.whorl

import java.time.LocalDate

private class DrawerSheetItemKey(
    private val key: (Pair<LocalDate, String>) -> Any,
    private val items: List<Pair<LocalDate, String>>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
