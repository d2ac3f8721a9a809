/*
 * A key function that ignores its argument and always returns null.
 */
package dev.aldafen.whorl

private object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? = null
}
