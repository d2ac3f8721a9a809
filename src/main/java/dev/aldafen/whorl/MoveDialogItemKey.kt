/*
 * Turns a list index into the key of the string stored at that position.
 */
package dev.aldafen.whorl

private class MoveDialogItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
