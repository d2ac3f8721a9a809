/*
 * A singleton function that ignores its argument and returns null.
 */
package dev.aldafen.whorl

// Default content type for the folder list: always null
private object MoveDialogNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(data: Any?): Nothing? = null
}
