/*
 * Turns a list index into the content type of the string stored there, which may be null.
 */
package dev.aldafen.whorl

private class MoveDialogItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
