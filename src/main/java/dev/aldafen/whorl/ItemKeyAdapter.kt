/*
 * Adapts an item-based key function to lookup by index; the index must be valid for items.
 */
package dev.aldafen.whorl

/** Maps a list index to the key of the item at that index. */
private class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
