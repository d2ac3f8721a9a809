/*
 * Adapts an item-based content-type function to lookup by index; every call reads items, so the
 * index must be in range.
 */
package dev.aldafen.whorl

/** Maps a list index to the content type of the item at that index. */
private class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
