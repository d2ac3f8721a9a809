/*
 * Maps a list index to its hit's content type, which may be null.
 */
package dev.aldafen.whorl

private class SearchItemContentType(
  private val contentType: (Hit) -> Any?,
  private val items: List<Hit>,
) : (Int) -> Any? {
  override fun invoke(i: Int) = contentType(items[i])
}
